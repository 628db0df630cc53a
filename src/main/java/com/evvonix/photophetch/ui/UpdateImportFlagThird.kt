package com.evvonix.photophetch.ui

/**
 * Returns a copy with only usePerceptualHash set to the flag; the input is never modified.
 */
internal class UpdateImportFlagThird(private val flag: Boolean) : (AppState.ImportConfig) -> AppState.ImportConfig {
    override fun invoke(p1: AppState.ImportConfig) = p1.copy(usePerceptualHash = flag, deletePhoneAfter = p1.deletePhoneAfter, copyDrive = p1.copyDrive, runVerify = p1.runVerify, useFastKey = p1.useFastKey, deviceLabel = p1.deviceLabel)
}
