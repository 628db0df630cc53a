/*
 * Holds the app's settings and per-transfer defaults as one immutable serializable value, with a
 * default for every field.
 */
package com.evvonix.photophetch.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills keys missing from decoded input with these defaults; adbPath and
 * python3Path default to null.
 */
@Serializable
data class AppConfig(
    val stagingRoot: String = "",
    val folderNameTemplate: String = "{date}_{device}",
    val defaultConvertHeicToJpeg: Boolean = true,
    val defaultStripLivePhotoMotion: Boolean = true,
    val defaultDeleteAfterVerify: Boolean = false,
    val defaultPreserveFolderStructure: Boolean = true,
    val heicWarningDismissed: Boolean = false,
    val adbPath: String? = null,
    val python3Path: String? = null,
)
