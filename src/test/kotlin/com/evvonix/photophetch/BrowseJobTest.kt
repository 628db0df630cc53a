/*
 * Tests browsing once a phone is open: the folder summary, the All Photos view and selection in
 * AppState, a listing that finishes late, and the Browse screen through Compose. It also tests the
 * EXIF filter rules and the thumbnail cache. attachPhone lays out an Android stub phone with three
 * dated camera files and one file each in Screenshots, WhatsApp Images and Download. The AppState
 * tests wait on its flows until a wanted state appears before checking anything.
 */
package com.evvonix.photophetch

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evvonix.photophetch.TestPhones.android
import com.evvonix.photophetch.TestPhones.iphone
import com.evvonix.photophetch.model.DeviceType
import com.evvonix.photophetch.model.MediaType
import com.evvonix.photophetch.model.PhonePhoto
import com.evvonix.photophetch.ui.App
import com.evvonix.photophetch.ui.DeviceScanState
import com.evvonix.photophetch.ui.PhotoListState
import com.evvonix.photophetch.util.ExifFilter
import com.evvonix.photophetch.util.ThumbnailCache
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class BrowseJobTest {
    @BeforeEach
    fun attachPhone() {
        TestPhones.detachAll()
        // The dates are set as modification times, giving the Camera folder a range from 15 to 20
        // January.
        TestPhones.picture(android, "DCIM/Camera/IMG_1.jpg", taken = LocalDateTime.of(2024, 1, 15, 9, 0))
        TestPhones.picture(android, "DCIM/Camera/IMG_2.jpg", taken = LocalDateTime.of(2024, 1, 20, 9, 0))
        TestPhones.picture(android, "DCIM/Camera/PXL_3.heic", taken = LocalDateTime.of(2024, 1, 20, 10, 0))
        TestPhones.picture(android, "DCIM/Screenshots/Screenshot_1.png")
        TestPhones.picture(android, "Pictures/WhatsApp Images/IMG-WA1.jpg")
        TestPhones.picture(android, "Download/saved.jpg")
    }

    @Test
    fun `browsing lists the folders camera roll first, filters All Photos and selects`() {
        val state = freshState()
        state.open(DeviceType.ANDROID)
        val loaded = state.photoList.value as PhotoListState.Loaded
        // Camera comes first, followed by the other folders in the order expected here.
        assertEquals(listOf("Camera", "Download", "Screenshots", "WhatsApp Images"), loaded.folders.map { it.name })
        val camera = loaded.folders.first()
        assertEquals(3, camera.photoCount)
        assertEquals(LocalDate.of(2024, 1, 15) to LocalDate.of(2024, 1, 20), camera.earliestDate to camera.latestDate)
        // Opening the phone selects the camera roll on its own.
        assertEquals("Camera", state.selectedFolder.value)

        state.selectFolder(null)
        // All Photos shows only the three camera files, newest first: PXL_3 at 10:00 and IMG_2 at
        // 9:00 on the 20th, then IMG_1 on the 15th.
        assertEquals(listOf("PXL_3.heic", "IMG_2.jpg", "IMG_1.jpg"), state.visiblePhotos.value.map { it.filename })
        state.selectAllVisible()
        assertEquals(3, state.selectedPhotos.value.size)
        state.selectNone()
        assertTrue(state.selectedPhotos.value.isEmpty())
        state.togglePhotoSelection(state.visiblePhotos.value.first())
        assertEquals(1, state.selectedPhotos.value.size)
        // Changing folder clears the selection made in the previous one.
        state.selectFolder("Screenshots")
        assertTrue(state.selectedPhotos.value.isEmpty())
        state.selectAllInFolder()
        assertEquals(listOf("Screenshot_1.png"), state.selectedPhotos.value.map { it.filename })
    }

    @Test
    fun `a listing that ends after another phone was picked leaves that phone's photos`(@TempDir dir: File) {
        // Adds an iPhone so that the scan finds two phones.
        TestPhones.picture(iphone, "DCIM/100APPLE/IMG_0001.JPG", make = "Apple")
        val listed = File(dir, "listed")
        val slowPython = File(dir, "slow-python").apply {
            // Wraps python3 so that the iPhone listing takes at least four seconds and leaves a
            // marker file when it ends.
            writeText("#!/bin/sh\nsleep 4\npython3 \"\$@\"\nstatus=\$?\ntouch '$listed'\nexit \$status\n")
            setExecutable(true)
        }
        val state = freshState()
        state.scanForDevices()
        val devices = (state.deviceScan.await { it is DeviceScanState.Found } as DeviceScanState.Found).devices
        // Points the python3 path at the slow wrapper.
        state.updateToolPaths(null, slowPython.path)
        state.selectDevice(devices.single { it.type == DeviceType.IOS })
        // The Android phone is picked while the iPhone listing is still running.
        state.selectDevice(devices.single { it.type == DeviceType.ANDROID })
        // Waits for the late iPhone listing to end, then a moment more, and lets queued Swing work
        // run before checking.
        awaitSettled { listed.exists() }
        SwingUtilities.invokeAndWait {}
        // The late iPhone result must not replace the Android folders, whose first folder is
        // Camera.
        assertEquals("Camera", (state.photoList.value as PhotoListState.Loaded).folders.first().name)
    }

    @Test
    fun `the Browse screen warns of HEIC, selects all and leads to the import configuration`() = runComposeUiTest {
        val state = freshState()
        state.open(DeviceType.ANDROID)
        setContent { App(state) }
        onNodeWithText("WhatsApp Images").assertExists()
        onNodeWithText("Dismiss").performClick()
        // The HEIC warning comes from PXL_3.heic. Dismissing it hides the warning and stores
        // heicWarningDismissed in the settings.
        onNodeWithText("shoots in HEIC", substring = true).assertDoesNotExist()
        assertTrue(state.config.value.heicWarningDismissed)
        // The first of the nodes labelled Select all is clicked.
        onAllNodesWithText("Select all")[0].performClick()
        onNodeWithText("Import (3)").performClick()
        onNodeWithText("3 files selected").assertExists()
    }

    /**
     * Builds a listing entry with size 10 and the epoch as its date; only the path, make, type and
     * motion flag vary.
     */
    private fun photo(path: String, make: String? = null, motion: Boolean = false, type: MediaType = MediaType.PHOTO) =
        PhonePhoto(path, path.substringAfterLast("/"), 10, Instant.EPOCH, make, null, type, isLivePhotoMotion = motion)

    @Test
    fun `All Photos keeps camera originals only`() {
        // Kept: a file in DCIM/Camera, and a file outside the camera roll whose EXIF names a make.
        val kept = listOf(
            photo("/storage/emulated/0/DCIM/Camera/IMG_1.jpg"),
            photo("/storage/emulated/0/Download/IMG_2.jpg", make = "Google"),
        )
        // Dropped: a messaging folder under DCIM, a screenshot name inside Camera, a file outside
        // the roll with no make, and an unknown type.
        val dropped = listOf(
            photo("/storage/emulated/0/DCIM/WhatsApp/IMG-WA1.jpg"),
            photo("/storage/emulated/0/DCIM/Camera/Screenshot_20240101.png"),
            photo("/storage/emulated/0/Download/IMG_3.jpg"),
            photo("/storage/emulated/0/DCIM/Camera/IMG_4.bin", type = MediaType.UNKNOWN),
        )
        val motion = photo("/DCIM/100APPLE/IMG_5.MOV", motion = true, type = MediaType.VIDEO)
        assertEquals(kept, ExifFilter.filter(kept + dropped + motion))
        // With stripLivePhotoMotion off, the Live Photo clip is kept as well.
        assertEquals(kept + motion, ExifFilter.filter(kept + dropped + motion, stripLivePhotoMotion = false))
        assertTrue(ExifFilter.isShootingInHeic(listOf(photo("/DCIM/100APPLE/IMG_6.HEIC"))))
    }

    @Test
    fun `thumbnails come from the cache when there, through sips when not, and never for videos`() {
        var pulls = 0
        // One real picture, copied into place by the fake pull on every call; pulls counts the
        // calls.
        val source = TestPhones.picture(File(System.getProperty("java.io.tmpdir")), "photophetch-test/thumb-source.jpg")
        val pull: suspend (String, Path) -> Boolean = { _, local -> pulls++; Files.copy(source.toPath(), local, StandardCopyOption.REPLACE_EXISTING); true }
        // Clears any thumbnail cached by an earlier run, so the first image request must pull.
        ThumbnailCache.clearForKey("test:key")

        // A video name returns null without any pull.
        assertNull(runBlocking { ThumbnailCache.get("test:key", "/DCIM/VID_1.mp4", "VID_1.mp4", pull) })
        assertEquals(0, pulls)
        val made = runBlocking { ThumbnailCache.get("test:key", "/DCIM/IMG_1.jpg", "IMG_1.jpg", pull) }!!
        assertEquals(1, pulls)
        // The thumbnail starts with 0xFF 0xD8, the JPEG start-of-image marker.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), made[0] to made[1])
        // The second call is served from the cache: the same bytes and no new pull.
        assertArrayEquals(made, runBlocking { ThumbnailCache.get("test:key", "/DCIM/IMG_1.jpg", "IMG_1.jpg", pull) })
        assertEquals(1, pulls)
    }
}
