/*
 * Gives each photo a cache file under tmpDir and writes the device path and that file's path as an
 * escaped pair.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.model.PhonePhoto

import java.nio.file.Path

// Builds a quoted ["devicePath","cachedTmpPath"] pair for the thumbnail batch.
private class PrefetchPhotoPairTransform(
    private val cacheKey: String,
    private val tmpDir: Path,
) : (PhonePhoto) -> CharSequence {
    override fun invoke(photo: PhonePhoto): CharSequence {
        val ext = photo.filename.substringAfterLast(".", "").lowercase()
        // The name is the hex hashCode of cacheKey plus devicePath and may be negative, such as
        // "-1a2b"; a filename with no extension leaves a trailing dot.
        val fname = "${(cacheKey + photo.devicePath).hashCode().toString(16)}.$ext"
        val outPath = tmpDir.resolve(fname)
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled.
        val src = photo.devicePath.replace("\\", "\\\\").replace("\"", "\\\"")
        val dst = outPath.toString().replace("\\", "\\\\").replace("\"", "\\\"")
        return "[\"$src\",\"$dst\"]"
    }
}
