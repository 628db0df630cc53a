/*
 * Tests the start screen, the scan outcomes and the settings store through the Compose window and
 * ConfigStore. Each test starts with no phone attached. The save tests check persistence by
 * building a new AppState or ConfigStore, which reads the settings file under the user's home
 * again.
 */
package com.evvonix.photophetch

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evvonix.photophetch.model.AppConfig
import com.evvonix.photophetch.ui.App
import com.evvonix.photophetch.ui.AppState
import com.evvonix.photophetch.util.ConfigStore
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class StartAndSettingsTest {
    @BeforeEach
    fun noPhone() = TestPhones.detachAll()

    /**
     * Polls for up to 30 seconds until any node's text contains the given text.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `the window opens on Connect and a scan with no phone finds none`() = runComposeUiTest {
        val state = freshState()
        setContent { App(state) }
        onNodeWithText("Scan for devices").performClick()
        awaitText("No device found")
    }

    @Test
    fun `a scan with no adb shows the scan error`() = runComposeUiTest {
        // An adb path that does not exist is reported at start and makes the scan fail.
        val state = freshState().apply { updateToolPaths("/nonexistent/adb", null) }
        setContent { App(state) }
        awaitText("adb not found")
        onNodeWithText("Scan for devices").performClick()
        awaitText("Scan failed")
    }

    @Test
    fun `Save keeps every setting across a restart, a blank tool path as unset`(@TempDir staging: File) = runComposeUiTest {
        val state = freshState()
        setContent { App(state) }
        onNodeWithContentDescription("Settings").performClick()
        // Each field is found by its editable node carrying the label text.
        onNode(hasSetTextAction() and hasText("Path")).performTextReplacement(staging.path)
        onNode(hasSetTextAction() and hasText("Template")).performTextReplacement("{device}-{date}")
        onNode(hasSetTextAction() and hasText("adb")).performTextReplacement("/opt/tools/adb")
        onNodeWithText("Save").performClick()
        waitForIdle()

        // A new AppState reloads the saved file, standing in for a restart.
        val restarted = AppState(ConfigStore()).config.value
        assertEquals(staging.path, restarted.stagingRoot)
        assertEquals("{device}-{date}", restarted.folderNameTemplate)
        assertEquals("/opt/tools/adb", restarted.adbPath)
        // A tool path that was never filled in stays null.
        assertNull(restarted.python3Path)

        // Clearing the adb field and saving stores the path as unset rather than as a blank
        // string.
        onNode(hasSetTextAction() and hasText("adb")).performTextReplacement("")
        onNodeWithText("Save").performClick()
        waitForIdle()
        assertNull(AppState(ConfigStore()).config.value.adbPath)
    }

    @Test
    fun `the settings file is saved and loaded back, and a missing or broken one gives the defaults`() {
        val file = File(System.getProperty("user.home"), ".photophetch/config.json")
        // This is the same file that freshState deletes; it is removed here so the first load
        // finds none.
        file.delete()
        assertEquals(AppConfig(), ConfigStore().load())
        val saved = AppConfig(stagingRoot = "/mnt/nas/_staging", heicWarningDismissed = true, python3Path = "/usr/bin/python3")
        ConfigStore().save(saved)
        assertEquals(saved, ConfigStore().load())
        // Broken JSON gives the defaults rather than an error.
        file.writeText("{ not json")
        assertEquals(AppConfig(), ConfigStore().load())
    }
}
