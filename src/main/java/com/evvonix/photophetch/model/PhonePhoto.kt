package com.evvonix.photophetch.model

import java.time.Instant

/**
 * One file on the device. When isHeic is not passed, it is derived from filename: "IMG_0001.heic"
 * gives true, "IMG_0001.jpg" false. An explicit value overrides this.
 */
data class PhonePhoto(
    val devicePath: String,
    val filename: String,
    val sizeBytes: Long,
    val dateTaken: Instant,
    val exifMake: String?,
    val exifModel: String?,
    val mediaType: MediaType,
    /** Device-side source folder. */
    val sourceFolder: String = "Camera",
    /** True when this entry is the still of a Live Photo pair. */
    val isLivePhotoStill: Boolean = false,
    /** True when this entry is the motion component of a Live Photo pair. */
    val isLivePhotoMotion: Boolean = false,
    /** Device path of the paired Live Photo file, if any. */
    val companionDevicePath: String? = null,
    /** Whether the file is HEIC or HEIF; by default taken from the extension of
     *  [filename] (case-insensitive). */
    val isHeic: Boolean =
        filename.endsWith(".HEIC", ignoreCase = true) ||
            filename.endsWith(".HEIF", ignoreCase = true),
)
