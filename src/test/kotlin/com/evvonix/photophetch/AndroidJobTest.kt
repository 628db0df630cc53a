/*
 * Tests the Android path end to end against a stub phone, which is a folder that TestPhones fills
 * before each test. It also tests the connector, the copier and the staging-name helpers on their
 * own. attachPhone empties both stub phones and lays out camera, screenshot and messaging files,
 * plus a text file and an empty folder, so every test sees a known listing. Most tests call the
 * connector directly with a hand-built DeviceInfo. The first test goes through AppState instead:
 * scan, folder choice, selection and import.
 */
package com.evvonix.photophetch

import com.evvonix.photophetch.TestPhones.android
import com.evvonix.photophetch.device.AndroidConnector
import com.evvonix.photophetch.device.DeviceException
import com.evvonix.photophetch.model.DeviceInfo
import com.evvonix.photophetch.model.DeviceType
import com.evvonix.photophetch.model.ImportJob
import com.evvonix.photophetch.model.MediaType
import com.evvonix.photophetch.transfer.Copier
import com.evvonix.photophetch.util.StagingPath
import java.io.File
import java.nio.file.Paths
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AndroidJobTest {
    /**
     * A device record built by hand, so that the connector tests skip detection.
     */
    private val phone = DeviceInfo("Stub Phone", DeviceType.ANDROID, adbSerial = "STUB0001")
    /**
     * Set as the modification time of IMG_1.jpg, which the listing test expects back as dateTaken
     * in the system zone.
     */
    private val taken = LocalDateTime.of(2024, 1, 15, 14, 32)

    @BeforeEach
    fun attachPhone() {
        TestPhones.detachAll()
        TestPhones.picture(android, "DCIM/Camera/IMG_1.jpg", make = "Google", taken = taken)
        TestPhones.picture(android, "DCIM/Camera/IMG 2.jpg", make = "Google")
        TestPhones.picture(android, "DCIM/Camera/PXL_3.heic", make = "Google")
        // Random bytes under a video name; the listing test still expects it as a VIDEO, so the
        // type comes from the name alone.
        TestPhones.blob(android, "DCIM/Camera/VID_4.mp4")
        TestPhones.blob(android, "DCIM/Camera/notes.txt")
        // Neither notes.txt nor this empty edits folder may appear in the listing.
        File(android, "DCIM/Camera/edits").mkdirs()
        TestPhones.picture(android, "DCIM/Screenshots/Screenshot_1.png")
        TestPhones.picture(android, "Pictures/WhatsApp Images/IMG-WA1.jpg")
    }

    @Test
    fun `a phone is scanned, browsed and imported, a file gone from the phone failing alone`(@TempDir staging: File) {
        val state = freshState(staging)
        val device = state.open(DeviceType.ANDROID)
        assertEquals("Stub Phone", device.displayName)
        state.selectFolder("Camera")
        state.selectAllVisible()
        // Removed after listing and selection, so the import tries to pull a file the phone no
        // longer has.
        File(android, "DCIM/Camera/VID_4.mp4").delete()
        val result = state.importSelection { it.copy(convertHeicToJpeg = true, preserveFolderStructure = true) }

        // The folder is named from today's date and the device name with its space dropped. Camera
        // is the subfolder kept by preserveFolderStructure.
        val folder = File(staging, "${LocalDate.now()}_StubPhone/Camera")
        // PXL_3.heic arrives as PXL_3.jpg because convertHeicToJpeg is on, and VID_4.mp4 is absent
        // because its pull failed.
        assertEquals(setOf("IMG_1.jpg", "IMG 2.jpg", "PXL_3.jpg"), folder.list()!!.toSet())
        val failed = result.results.single { !it.verified }
        assertEquals("VID_4.mp4", failed.photo.filename)
        // The error text of the failed pull is carried into the result.
        assertTrue(failed.error!!.contains("No such file"))
        assertEquals(3, result.successCount)
        assertTrue(result.results.filter { it.verified }.all { it.exifMake == "Google" && it.exifVerified == true })
    }

    @Test
    fun `the listing keeps media files, names with spaces included, and skips folders, totals and other files`() {
        // The real AndroidConnector reads the stub folder; the point is which of the eight
        // laid-out entries it keeps.
        val photos = runBlocking { AndroidConnector().listPhotos(phone) }
        assertEquals(
            setOf("IMG_1.jpg", "IMG 2.jpg", "PXL_3.heic", "VID_4.mp4", "Screenshot_1.png", "IMG-WA1.jpg"),
            photos.map { it.filename }.toSet(),
        )
        val first = photos.single { it.filename == "IMG_1.jpg" }
        // The stub root stands for /storage/emulated/0, so paths under it come back in that form.
        assertEquals("/storage/emulated/0/DCIM/Camera/IMG_1.jpg", first.devicePath)
        assertEquals("Camera", first.sourceFolder)
        assertEquals(File(android, "DCIM/Camera/IMG_1.jpg").length(), first.sizeBytes)
        assertEquals(taken.atZone(ZoneId.systemDefault()).toInstant(), first.dateTaken)
        assertEquals(MediaType.VIDEO, photos.single { it.filename == "VID_4.mp4" }.mediaType)
        // sourceFolder is the name of the immediate parent folder, spaces kept.
        assertEquals("WhatsApp Images", photos.single { it.filename == "IMG-WA1.jpg" }.sourceFolder)
    }

    @Test
    fun `only attached, authorized phones are detected`(@TempDir dir: File) {
        // The fake adb prints this device list whatever it is asked. Only the line in state device
        // is expected to survive, with the underscores in its model field turned into spaces.
        val adb = TestPhones.fakeTool(
            dir,
            "List of devices attached\nAAA\tunauthorized usb:1 transport_id:1\nBBB\toffline\n" +
                "CCC\tdevice product:husky model:Pixel_8_Pro device:husky transport_id:3\n",
        )
        val found = runBlocking { AndroidConnector(adb.path).detectDevices() }
        assertEquals(listOf("Pixel 8 Pro" to "CCC"), found.map { it.displayName to it.adbSerial })
        // With the stub phones removed, the default adb finds nothing.
        TestPhones.detachAll()
        assertTrue(runBlocking { AndroidConnector().detectDevices() }.isEmpty())
    }

    @Test
    fun `a name that leaves the destination folder is refused`(@TempDir dir: File) {
        // A parent-directory step in the filename must make the pull throw rather than write
        // beside dir.
        val photo = runBlocking { AndroidConnector().listPhotos(phone) }.first().copy(filename = "../escape.jpg")
        assertThrows<DeviceException> { runBlocking { AndroidConnector().pullPhoto(phone, photo, dir.toPath()) } }
        assertFalse(File(dir.parentFile, "escape.jpg").exists())
    }

    @Test
    fun `Copier fails a size mismatch, verifies a converted HEIC by size and keeps a folder inside the staging root`(@TempDir staging: File) {
        val photos = runBlocking { AndroidConnector().listPhotos(phone) }.associateBy { it.filename }
        // Each photo is broken in one way: a wrong size on a plain JPEG, a wrong size on a HEIC
        // that will be converted, and a source folder that climbs out of the staging root.
        val job = ImportJob(
            selectedPhotos = listOf(
                photos.getValue("IMG_1.jpg").copy(sizeBytes = 1),
                photos.getValue("PXL_3.heic").copy(sizeBytes = 1),
                photos.getValue("IMG 2.jpg").copy(sourceFolder = "../outside"),
            ),
            stagingRoot = staging.toPath(),
            folderName = "import",
            preserveFolderStructure = true,
        )
        val results = runBlocking { Copier(AndroidConnector(), phone).run(job) }.results.associateBy { it.photo.filename }
        assertFalse(results.getValue("IMG_1.jpg").verified)
        assertTrue(results.getValue("IMG_1.jpg").error!!.contains("size mismatch"))
        // The converted HEIC still counts as verified despite its listed size of 1, so a converted
        // file is not checked against the listed size.
        assertTrue(results.getValue("PXL_3.heic").verified && results.getValue("PXL_3.heic").convertedFromHeic)
        assertEquals(File(staging, "import/Camera/PXL_3.jpg").toPath(), results.getValue("PXL_3.heic").destinationPath)
        // The escaping source folder is dropped, and the file lands directly in the import folder.
        assertTrue(File(staging, "import/IMG 2.jpg").exists())
        assertFalse(File(staging, "outside").exists())
    }

    @Test
    fun `staging folders are named from the template, made unique and checked`(@TempDir root: File) {
        val galaxy = DeviceInfo("Samsung Galaxy S24", DeviceType.ANDROID)
        // Of the name Samsung Galaxy S24, only GalaxyS24 is expected to fill the {device} slot.
        assertEquals(
            root.toPath().resolve("2024-01-15-GalaxyS24"),
            StagingPath.resolve(root.toPath(), "{date}-{device}", galaxy, LocalDate.of(2024, 1, 15)),
        )
        assertEquals("import", StagingPath.uniqueFolderName(root.toPath(), "import"))
        File(root, "import").mkdir()
        // Names already taken get _2, then _3, and so on.
        assertEquals("import_2", StagingPath.uniqueFolderName(root.toPath(), "import"))
        File(root, "import_2").mkdir()
        assertEquals("import_3", StagingPath.uniqueFolderName(root.toPath(), "import"))

        assertTrue(StagingPath.validateStagingRoot(Paths.get(""))!!.contains("not configured"))
        assertTrue(StagingPath.validateStagingRoot(root.toPath().resolve("gone"))!!.contains("does not exist"))
        File(root, "file").writeText("x")
        assertTrue(StagingPath.validateStagingRoot(root.toPath().resolve("file"))!!.contains("not a directory"))
        // A valid root gives null, and each problem gives a message instead.
        assertNull(StagingPath.validateStagingRoot(root.toPath()))
    }
}
