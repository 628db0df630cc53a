/*
 * Reads the whole file at a path string into bytes, returning null on any exception.
 */
package com.evvonix.photophetch.ui

import java.nio.file.Files
import java.nio.file.Paths

internal fun readThumbnailBytes(destinationPath: String): ByteArray? {
    return try {
        Files.readAllBytes(Paths.get(destinationPath))
    } catch (_: Exception) {
        null
    }
}
