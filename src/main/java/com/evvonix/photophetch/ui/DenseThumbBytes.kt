package com.evvonix.photophetch.ui

import com.evvonix.photophetch.model.PhonePhoto
import com.evvonix.photophetch.util.ThumbnailCache

import java.nio.file.Path

/**
 * Fetches one photo's thumbnail bytes for the dense grid through [ThumbnailCache], using
 * [pullFn] to pull the file from the device when needed.
 */
internal suspend fun denseThumbBytes(
    cacheKey: String,
    photo: PhonePhoto,
    pullFn: suspend (String, Path) -> Boolean,
): ByteArray? = ThumbnailCache.get(cacheKey, photo.devicePath, photo.filename, pullFn)
