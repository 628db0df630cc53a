package com.evvonix.photophetch.ui

/**
 * Returns a copy with only deviceLabel replaced, even when it is empty; the input config is never
 * modified.
 */
internal class UpdateImportText(private val text: String) : (AppState.ImportConfig) -> AppState.ImportConfig {
    override fun invoke(p1: AppState.ImportConfig) = p1.copy(runVerify = p1.runVerify, useFastKey = p1.useFastKey, usePerceptualHash = p1.usePerceptualHash, deletePhoneAfter = p1.deletePhoneAfter, copyDrive = p1.copyDrive, deviceLabel = text)
}
