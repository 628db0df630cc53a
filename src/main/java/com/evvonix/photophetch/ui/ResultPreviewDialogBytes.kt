/*
 * Reads the whole file at the result's destination path, returning null on any exception.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.model.CopyResult
import java.nio.file.Files

internal fun readResultBytes(result: CopyResult): ByteArray? {
    return try {
        Files.readAllBytes(result.destinationPath)
    } catch (_: Exception) {
        null
    }
}
