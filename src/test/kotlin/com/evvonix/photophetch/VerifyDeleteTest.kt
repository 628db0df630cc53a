/*
 * Tests that deleting verified imports from an attached Android test phone removes only photos
 * that passed verification and were not kept. Each test starts from three camera pictures, two
 * given a make and one without. Each opens the device, selects all, imports into a temporary
 * staging folder and deletes, then checks which files remain.
 */
package com.evvonix.photophetch

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evvonix.photophetch.TestPhones.android
import com.evvonix.photophetch.model.DeviceType
import com.evvonix.photophetch.ui.App
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class VerifyDeleteTest {
    private val camera = File(android, "DCIM/Camera")

    /**
     * Runs before every test so each starts from the same three pictures.
     */
    @BeforeEach
    fun attachPhone() {
        TestPhones.detachAll()
        TestPhones.picture(android, "DCIM/Camera/IMG_1.jpg", make = "Google")
        TestPhones.picture(android, "DCIM/Camera/IMG_2.jpg", make = "Google")
        TestPhones.picture(android, "DCIM/Camera/IMG_3.jpg")
    }

    @Test
    fun `deleting all verified leaves a photo of unknown origin, and goes on past a failed delete`(@TempDir staging: File) {
        val state = freshState(staging)
        state.open(DeviceType.ANDROID)
        state.selectAllVisible()
        val result = state.importSelection()
        // IMG_3 has no make, so exactly one result should exist for it, unverified.
        assertEquals(listOf(false), result.results.filter { it.photo.filename == "IMG_3.jpg" }.map { it.exifVerified })

        // Removing IMG_1 by hand makes its delete fail, so the test checks that the remaining
        // deletes still happen.
        File(camera, "IMG_1.jpg").delete() // its delete fails: the phone no longer has it
        state.deleteVerifiedFromDevice()
        awaitDeleted(File(camera, "IMG_2.jpg"))
        // IMG_1 was removed by hand and IMG_2 deleted, while the unverified IMG_3 stays.
        assertEquals(listOf("IMG_3.jpg"), camera.list()!!.toList())
    }

    @Test
    fun `the Verify screen deletes exactly the marked photos, and only after the confirmation`(@TempDir staging: File) =
        runComposeUiTest {
            val state = freshState(staging)
            state.open(DeviceType.ANDROID)
            state.selectAllVisible()
            state.importSelection { it.copy(deleteAfterVerify = true) }
            setContent { App(state) }
            onNodeWithText("2 verified", substring = true).assertDoesNotExist()
            onNodeWithText("3 verified, 0 failed").assertExists()
            onNodeWithText("UNVERIFIED (1)").assertExists()
            // Keeping one verified row leaves one to delete, which is why the delete-all button is
            // disabled and the button reads "Delete 1".
            onAllNodesWithText("Keep on phone")[0].performClick() // the first row: IMG_1 or IMG_2
            onNodeWithText("Delete all verified").assertIsNotEnabled()
            onNodeWithText("Delete 1 from phone").performClick()
            // All three still exist, since nothing is deleted before the dialog is confirmed.
            assertEquals(3, camera.list()!!.size)
            onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
            // Waits until at most two remain, then requires exactly two, so deleting too much
            // still fails.
            awaitSettled { camera.list()!!.size <= 2 }
            assertEquals(2, camera.list()!!.size)
            assertTrue(File(camera, "IMG_3.jpg").exists())
            // Exactly one of IMG_1 and IMG_2 is gone, depending on row order.
            assertFalse(File(camera, "IMG_1.jpg").exists() && File(camera, "IMG_2.jpg").exists())
        }
}
