package com.evvonix.photophetch.ui

/**
 * Returns a copy with only copyDrive set to the flag; the input is never modified.
 */
internal class UpdateImportFlagFourth(private val flag: Boolean) : (AppState.ImportConfig) -> AppState.ImportConfig {
    override fun invoke(p1: AppState.ImportConfig) = p1.copy(copyDrive = flag, runVerify = p1.runVerify, useFastKey = p1.useFastKey, usePerceptualHash = p1.usePerceptualHash, deletePhoneAfter = p1.deletePhoneAfter, deviceLabel = p1.deviceLabel)
}
