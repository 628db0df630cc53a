package com.evvonix.photophetch

import com.evvonix.photophetch.TestPhones.iphone
import com.evvonix.photophetch.device.DeviceException
import com.evvonix.photophetch.device.IosConnector
import com.evvonix.photophetch.model.DeviceType
import com.evvonix.photophetch.model.ImportJob
import com.evvonix.photophetch.transfer.Copier
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class IosJobTest {
    @BeforeEach
    fun attachIphone() {
        TestPhones.detachAll()
        TestPhones.picture(iphone, "DCIM/100APPLE/IMG_0001.HEIC", make = "Apple")
        TestPhones.blob(iphone, "DCIM/100APPLE/IMG_0001.MOV")
        TestPhones.picture(iphone, "DCIM/100APPLE/IMG_0002.JPG", make = "Apple")
        TestPhones.picture(iphone, "DCIM/101APPLE/IMG_0100.HEIC", make = "Apple")
        TestPhones.blob(iphone, "DCIM/101APPLE/IMG_0101.MOV")
    }

    @Test
    fun `an iPhone is found, listed with its Live Photo pair, imported and its originals deleted`(@TempDir staging: File) {
        val connector = IosConnector()
        val iphoneInfo = runBlocking { connector.detectDevices() }.single()
        assertEquals("iPhone", iphoneInfo.displayName)
        // The cache key for the stub phone is the identifier expected here.
        assertEquals("00008101-STUB000000000001", connector.cacheKey(iphoneInfo))
        val listed = runBlocking { connector.listPhotos(iphoneInfo) }.associateBy { it.filename }
        val still = listed.getValue("IMG_0001.HEIC")
        // IMG_0001.HEIC and IMG_0001.MOV share a name in one folder, so the still records the clip
        // as its companion.
        assertTrue(still.isLivePhotoStill)
        assertEquals("/DCIM/100APPLE/IMG_0001.MOV", still.companionDevicePath)
        assertTrue(listed.getValue("IMG_0001.MOV").isLivePhotoMotion)
        // IMG_0101.MOV has no still of the same name, so it stays an ordinary video.
        assertFalse(listed.getValue("IMG_0101.MOV").isLivePhotoMotion)
        assertEquals("100APPLE", still.sourceFolder)
        // Another iPhone (by udid) is not the attached one: nothing of this phone is listed or deleted.
        val otherIphone = iphoneInfo.copy(udid = "00008101-OTHER")
        assertTrue(runBlocking { connector.listPhotos(otherIphone) }.isEmpty())
        assertThrows<DeviceException> { runBlocking { connector.deletePhoto(otherIphone, still) } }

        val state = freshState(staging)
        state.open(DeviceType.IOS)
        state.selectFolder("100APPLE")
        state.selectAllInFolder()
        // With companions on, the MOV is pulled along with its still, and the HEIC arrives
        // converted to IMG_0001.jpg.
        val result = state.importSelection { it.copy(importLivePhotoCompanions = true, convertHeicToJpeg = true, deleteAfterVerify = true) }
        val folder = File(staging, result.job.folderName + "/100APPLE")
        assertEquals(setOf("IMG_0001.jpg", "IMG_0001.MOV", "IMG_0002.JPG"), folder.list()!!.toSet())
        // Three results: the converted still, its clip and the JPEG.
        assertEquals(3, result.successCount)

        // Only the still's path is asked for, yet both the still and its MOV are expected to go.
        state.deleteSpecificFromDevice(setOf(still.devicePath))
        awaitDeleted(File(iphone, "DCIM/100APPLE/IMG_0001.HEIC"), File(iphone, "DCIM/100APPLE/IMG_0001.MOV"))
        // Only IMG_0002.JPG remains in the folder.
        assertEquals(listOf("IMG_0002.JPG"), File(iphone, "DCIM/100APPLE").list()!!.toList())
    }

    @Test
    fun `a Live Photo's motion clip comes only as its still's companion`(@TempDir staging: File) {
        val connector = IosConnector()
        val device = runBlocking { connector.detectDevices() }.single()
        val photos = runBlocking { connector.listPhotos(device) }.filter { it.sourceFolder == "100APPLE" }
        // Each run gets its own folder name, so the two imports do not write into one destination.
        fun imported(companions: Boolean, folder: String) = runBlocking {
            Copier(connector, device).run(ImportJob(photos, staging.toPath(), folder, convertHeicToJpeg = false, importLivePhotoCompanions = companions))
        }.results.map { it.photo.filename }.sorted()
        // Without companions the MOV is left out, even though it is in the job's photo list.
        assertEquals(listOf("IMG_0001.HEIC", "IMG_0002.JPG"), imported(companions = false, "a"))
        assertEquals(listOf("IMG_0001.HEIC", "IMG_0001.MOV", "IMG_0002.JPG"), imported(companions = true, "b"))
    }

    @Test
    fun `a helper that writes much to stderr is still read to its end`(@TempDir dir: File) {
        val noisyPython = File(dir, "noisy-python").apply {
            // Writes 200000 bytes to stderr before running python3; detection must still finish
            // with one device.
            writeText("#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' w >&2\nexec python3 \"\$@\"\n")
            setExecutable(true)
        }
        // The preemptive timeout turns a stalled helper into a test failure instead of a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(30)) { assertEquals(1, runBlocking { IosConnector(noisyPython.path).detectDevices() }.size) }
    }

    @Test
    fun `a name that leaves the destination folder is refused`(@TempDir dir: File) {
        val connector = IosConnector()
        val device = runBlocking { connector.detectDevices() }.single()
        val photo = runBlocking { connector.listPhotos(device) }.first().copy(filename = "../escape.jpg")
        assertThrows<DeviceException> { runBlocking { connector.pullPhoto(device, photo, dir.toPath()) } }
        assertFalse(File(dir.parentFile, "escape.jpg").exists())
    }

    @Test
    fun `listed dates are read as given, and an unreadable or missing date falls back to the epoch`(@TempDir dir: File) {
        // A fake listing with one valid date, one unreadable date and one missing date.
        val python = TestPhones.fakeTool(
            dir,
            """[{"devicePath":"/DCIM/100APPLE/A.JPG","filename":"A.JPG","dateIso":"2024-01-15T14:32:05"},""" +
                """{"devicePath":"/DCIM/100APPLE/B.JPG","filename":"B.JPG","dateIso":"yesterday"},""" +
                """{"devicePath":"/DCIM/100APPLE/C.JPG","filename":"C.JPG"}]""",
        )
        val connector = IosConnector(python.path)
        // The device comes from the default connector, because the fake tool answers every call
        // with the listing.
        val device = runBlocking { IosConnector().detectDevices() }.single()
        val dates = runBlocking { connector.listPhotos(device) }.associate { it.filename to it.dateTaken }
        // A date given with no zone comes back as that time in UTC.
        assertEquals(Instant.parse("2024-01-15T14:32:05Z"), dates["A.JPG"])
        // Unreadable and missing dates both fall back to the epoch.
        assertEquals(Instant.EPOCH, dates["B.JPG"])
        assertEquals(Instant.EPOCH, dates["C.JPG"])
    }

    @Test
    fun `an Error answer gives no device, no photos, and a DeviceException for pull and delete`(@TempDir dir: File) {
        // Every call to this connector gets the Error line as its answer.
        val connector = IosConnector(TestPhones.fakeTool(dir, "Error: the iPhone is locked").path)
        // The device and photo come from the working connector, so only the erroring one is under
        // test.
        val device = runBlocking { IosConnector().detectDevices() }.single()
        val photo = runBlocking { IosConnector().listPhotos(device) }.first()
        assertTrue(runBlocking { connector.detectDevices() }.isEmpty())
        assertTrue(runBlocking { connector.listPhotos(device) }.isEmpty())
        assertThrows<DeviceException> { runBlocking { connector.pullPhoto(device, photo, dir.toPath()) } }
        assertThrows<DeviceException> { runBlocking { connector.deletePhoto(device, photo) } }
        // The failed delete leaves the phone's file in place.
        assertTrue(File(iphone, "DCIM/100APPLE/IMG_0001.HEIC").exists())
    }
}
