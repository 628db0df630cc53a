package com.evvonix.photophetch.model

import java.nio.file.Path

/**
 * Outcome of copying one photo, keeping both source and destination SHA-256 digests next to the
 * verified flag.
 */
data class CopyResult(
    val photo: PhonePhoto,
    val destinationPath: Path,
    val sourceSha256: String,
    val destSha256: String,
    val verified: Boolean,
    val convertedFromHeic: Boolean = false,
    /** Whether EXIF was verified; null when it wasn't checked. */
    val exifVerified: Boolean? = null,
    val exifMake: String? = null,
    val error: String? = null,
)
