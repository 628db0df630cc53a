/*
 * Toggles soft removal for one result, using the flag captured at construction rather than the
 * current set. Soft-removing a path also drops it from the pending-delete set, while restoring it
 * leaves that set unchanged.
 */
package com.evvonix.photophetch.ui

import androidx.compose.runtime.MutableState

import com.evvonix.photophetch.model.CopyResult

internal class ToggleSoftRemoved(
    private val isSoftRemoved: Boolean,
    private val cr: CopyResult,
    private val softRemoved: MutableState<Set<String>>,
    private val toDelete: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        if (isSoftRemoved) {
            softRemoved.value = softRemoved.value - cr.photo.devicePath
        } else {
            softRemoved.value = softRemoved.value + cr.photo.devicePath
            toDelete.value = toDelete.value - cr.photo.devicePath
        }
    }
}
