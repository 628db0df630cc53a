/*
 * Flips whether this result's device path is in the pending-delete set. A path already present is
 * removed and a missing one is added, with a new set written each time.
 */
package com.evvonix.photophetch.ui

import androidx.compose.runtime.MutableState

import com.evvonix.photophetch.model.CopyResult

internal class ToggleDelete(
    private val cr: CopyResult,
    private val toDelete: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        toDelete.value = if (cr.photo.devicePath in toDelete.value) {
            toDelete.value - cr.photo.devicePath
        } else {
            toDelete.value + cr.photo.devicePath
        }
    }
}
