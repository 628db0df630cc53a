package com.evvonix.photophetch.ui

/**
 * Returns a copy with only deletePhoneAfter set to the flag; the input is never modified.
 */
internal class UpdateImportFlagFifth(private val flag: Boolean) : (AppState.ImportConfig) -> AppState.ImportConfig {
    override fun invoke(p1: AppState.ImportConfig) = p1.copy(deletePhoneAfter = flag, copyDrive = p1.copyDrive, runVerify = p1.runVerify, useFastKey = p1.useFastKey, usePerceptualHash = p1.usePerceptualHash, deviceLabel = p1.deviceLabel)
}
