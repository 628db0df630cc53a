package com.evvonix.photophetch.util

import com.evvonix.photophetch.model.MediaType
import com.evvonix.photophetch.model.PhonePhoto

/**
 * Pure functions for filtering phone photos by EXIF clues.
 * Stateless.
 */
object ExifFilter {

    /** Folder names that are camera-roll / user-captured content (OK to pull) */
    private const val cameraRollFolder = "Camera"
    private const val editedFolder = "Edited"

    /** Folder name for videos (not camera roll) */
    private const val videosFolder = "Videos"

    /** Folder names to exclude (non-camera-roll) */
    private val excludedPathFragments = listOf(
        // Screenshots / recordings
        "screenshot", "screen_record", "screen recording", "screenrecord",
        "videocapture", "video editor", "video_editor",
        // Messaging apps
        "whatsapp", "telegram", "signal", "viber", "received",
        "snapchat", "instagram", "twitter", "facebook", "tiktok",
        // Other non-camera-roll
        "slack", "teams", "zoom", "discord",
        "share", "temp", "resize", "sticker", "gif",
        "avatar", "profile", "thumbnail", "cache"
    )

    /** Filename prefixes that identify screenshots/screen captures (locale-independent) */
    private val screenshotFilePrefixes = listOf(
        "screenshot_", "screen_", "capture_"
    )

    /**
     * Filter a list of photos to camera roll originals.
     * Retains photos that have EXIF data or are in DCIM, excluding known
     * non-camera-roll paths and screenshot filenames.
     *
     * @param stripLivePhotoMotion When true, photos flagged as Live Photo
     *   motion are stripped. When false, they are retained.
     */
    fun filter(
        photos: List<PhonePhoto>,
        stripLivePhotoMotion: Boolean = true
    ): List<PhonePhoto> =
        photos.filter { isCameraRollOriginal(it, stripLivePhotoMotion) }

    private fun isCameraRollOriginal(
        photo: PhonePhoto,
        stripLivePhotoMotion: Boolean
    ): Boolean {
        // This runs before any path check, so with stripping on, a motion file is dropped even
        // from an allowed folder.
        if (stripLivePhotoMotion && photo.isLivePhotoMotion) return false

        // Excluded fragments match as substrings anywhere in the lowercased path, including the
        // filename. Short ones like "temp", "gif" or "share" therefore also hit names such as
        // "templates" or "shared".
        val pathLower = photo.devicePath.lowercase()

        // Exclude known non-camera-roll paths
        excludedPathFragments.forEach { fragment ->
            if (pathLower.contains(fragment)) return false
        }

        // Exclude screenshot/screen-capture files by name prefix
        // (e.g. "screenshot_", "screen_", "capture_") — locale and
        // brand independent.
        val filenameLower = photo.filename.lowercase()
        // Only the filename prefix is checked here. A screenshot renamed without one of these
        // prefixes falls through to the EXIF/DCIM test.
        if (screenshotFilePrefixes.any { filenameLower.startsWith(it) }) return false

        // Must have EXIF or be in DCIM
        val hasExif = photo.exifMake != null || photo.exifModel != null
        // "dcim" is matched anywhere in the lowercased path, not only as the top folder.
        val inDcim = "dcim" in pathLower

        // Either clue is enough. A make or a model alone counts as EXIF.
        if (!hasExif && !inDcim) return false

        // Must have recognizable media type
        if (photo.mediaType == MediaType.UNKNOWN) return false

        return true
    }

    /**
     * Check if a folder name belongs to the camera roll (retained).
     */
    fun isCameraRollFolder(folderName: String): Boolean {
        // This is an exact, case-sensitive match. "camera" in lowercase falls through to the
        // fragment checks below.
        if (folderName == cameraRollFolder || folderName == editedFolder) return true
        // Videos folder is excluded
        if (folderName in setOf("Screenshots", "Screen Recordings", videosFolder, "Live Photo", "Other")) return false
        // Don't explicitly exclude unknown folders — let the path-level filter handle it
        val lower = folderName.lowercase()
        // Unlisted folders are kept unless an excluded fragment or screenshot prefix matches.
        // "Downloads" passes, while "WhatsApp Images" is rejected.
        return excludedPathFragments.none { lower.contains(it) } &&
            screenshotFilePrefixes.none { lower.startsWith(it) }
    }

    /**
     * Check if a folder contains Live Photo auxiliary files that should be
     * hidden from the user.
     */
    fun isHiddenFolder(folderName: String): Boolean {
        // This is an exact, case-sensitive match on the same name that isCameraRollFolder rejects.
        return folderName == "Live Photo"
    }

    /**
     * Return only HEIC/HEIF photos from a list.
     * Used to detect if the camera is shooting in HEIC format.
     */
    fun heicPhotos(photos: List<PhonePhoto>): List<PhonePhoto> =
        photos.filter { it.isHeic && !it.isLivePhotoMotion }

    /** True if any retained photo in the list is HEIC. */
    fun isShootingInHeic(photos: List<PhonePhoto>): Boolean =
        heicPhotos(filter(photos)).isNotEmpty()
}
