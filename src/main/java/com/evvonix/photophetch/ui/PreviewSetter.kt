/*
 * Invoking it stores the given result in the preview state, replacing any earlier result.
 */
package com.evvonix.photophetch.ui

import androidx.compose.runtime.MutableState

import com.evvonix.photophetch.model.CopyResult

internal class PreviewSetter(
    private val previewResult: MutableState<CopyResult?>,
) : Function1<CopyResult, Unit> {
    override fun invoke(result: CopyResult) { previewResult.value = result }
}
