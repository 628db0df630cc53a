/*
 * Returns preview bytes for a phone photo, reusing a non-empty cache file or else pulling the
 * photo via pullFn and downscaling it to an 800-pixel-wide JPEG with sips; null means nothing was
 * produced.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.model.PhonePhoto
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.readBytes

suspend fun loadPreviewBytes(
    cachePath: Path,
    photo: PhonePhoto,
    pullFn: suspend (remotePath: String, localPath: Path) -> Boolean,
): ByteArray? {
    // A zero-length cache file counts as missing, so it gets regenerated.
    if (cachePath.toFile().exists() && cachePath.toFile().length() > 0) {
        return Files.readAllBytes(cachePath)
    }
    // Pull the original into a temp file, then let sips write a downscaled JPEG to the cache path.
    val tmpDir = Paths.get(System.getProperty("java.io.tmpdir"), "photophetch-preview")
    tmpDir.toFile().mkdirs()
    val tmpFile = tmpDir.resolve("preview-${photo.filename}")
    val pulled = pullFn(photo.devicePath, tmpFile)
    if (!pulled || !tmpFile.toFile().exists()) return null
    val proc = ProcessBuilder(
        "sips", "--resampleWidth", "800", "--setProperty", "format", "jpeg",
        tmpFile.toString(), "--out", cachePath.toString(),
    ).redirectErrorStream(true).start()
    // Draining the merged output before waitFor keeps sips from blocking on a full pipe.
    proc.inputStream.readBytes()
    proc.waitFor()
    tmpFile.toFile().delete()
    // The exit code is ignored, so only whether the cache file exists decides the result.
    return if (cachePath.toFile().exists()) Files.readAllBytes(cachePath) else null
}
