/*
 * Renders the lazy-list row at an index as a verify-result row, reading the soft-removed,
 * pending-delete and import-config states and giving the row callbacks that write back to those
 * same states. Every item must be a CopyResult, because it is cast without a check.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.evvonix.photophetch.model.CopyResult
import com.evvonix.photophetch.ui.AppState.ImportConfig

internal class ItemContent(
    private val items: List<Any?>,
    private val softRemoved: MutableState<Set<String>>,
    private val importConfig: State<ImportConfig>,
    private val toDelete: MutableState<Set<String>>,
    private val previewResult: MutableState<CopyResult?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val cr = items[index] as CopyResult
        // Soft removal overrides delete-after-verify, so with deleteAfterVerify true a
        // soft-removed row still gets willDelete false.
        val isSoftRemoved = cr.photo.devicePath in softRemoved.value
        // Only the preview callback is remembered. The toggle callbacks are rebuilt on each
        // recomposition, so they always capture this row's current flag.
        VerifyResultRow(
            result = cr,
            willDelete = importConfig.value.deleteAfterVerify && !isSoftRemoved,
            pendingDelete = cr.photo.devicePath in toDelete.value,
            verified = cr.verified && cr.error == null,
            softRemoved = isSoftRemoved,
            onToggleDelete = ToggleDelete(cr, toDelete),
            onPreview = remember { PreviewSetter(previewResult) },
            onToggleSoftRemove = ToggleSoftRemoved(isSoftRemoved, cr, softRemoved, toDelete),
        )
    }
}
