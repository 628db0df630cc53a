package com.evvonix.photophetch.ui

/**
 * Returns a copy with only useFastKey set to the flag; the input is never modified.
 */
internal class UpdateImportFlagFirst(private val flag: Boolean) : (AppState.ImportConfig) -> AppState.ImportConfig {
    override fun invoke(p1: AppState.ImportConfig) = p1.copy(useFastKey = flag, usePerceptualHash = p1.usePerceptualHash, deletePhoneAfter = p1.deletePhoneAfter, copyDrive = p1.copyDrive, runVerify = p1.runVerify, deviceLabel = p1.deviceLabel)
}
