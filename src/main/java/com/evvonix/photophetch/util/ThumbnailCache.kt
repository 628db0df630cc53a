/*
 * Serves JPEG thumbnails for device files from a per-key directory under the user's home, creating
 * missing ones by pulling the file to a temp directory via a caller-supplied function and resizing
 * it with sips; clearForKey removes that directory.
 */
package com.evvonix.photophetch.util

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.slf4j.LoggerFactory

object ThumbnailCache {
  private val log = LoggerFactory.getLogger(ThumbnailCache::class.java)

  private val cacheRoot: Path = Paths.get(System.getProperty("user.home"), ".photophetch", "thumbcache")
  private val tmpDir: Path = Paths.get(System.getProperty("java.io.tmpdir"), "photophetch-thumbs")

  /**
   * Exceptions from pulling or converting are logged and give null; directory creation above the
   * try can still throw.
   */
  suspend fun get(cacheKey: String, devicePath: String, filename: String, pullFn: suspend (String, Path) -> Boolean): ByteArray? {
    val ext = filename.substringAfterLast(".", "").lowercase()
    if (ext in setOf("mp4", "mov", "3gp", "avi", "mkv", "m4v", "webm", "mpeg", "mpg")) return null

    val cacheDir = cacheRoot.resolve(cacheKey.replace("/", "_").replace(":", "_"))
    if (!Files.exists(cacheDir)) Files.createDirectories(cacheDir)
    if (!Files.exists(tmpDir)) Files.createDirectories(tmpDir)

    // Hex of the Int hash, so a negative hash yields a name starting with '-'.
    val hash = (cacheKey + devicePath).hashCode().toString(16)
    val cachePath = cacheDir.resolve("$hash.jpg")

    // An empty cached file counts as a miss and is regenerated.
    if (Files.exists(cachePath) && cachePath.toFile().length() > 0) {
      return try { Files.readAllBytes(cachePath) } catch (e: Exception) { null }
    }

    return try {
      // Pull to temp, resize, cache
      val tmpFile = tmpDir.resolve("$hash.$ext")
      val success = pullFn(devicePath, tmpFile)
      if (!success || !Files.exists(tmpFile) || tmpFile.toFile().length() == 0L) return null

      val sips = ProcessBuilder("sips", "--resampleWidth", "240", "--setProperty", "format", "jpeg", tmpFile.toString(), "--out", cachePath.toString())
        .redirectErrorStream(true).start()
      // Reading all output before waitFor keeps sips from stalling on a full pipe.
      sips.inputStream.readBytes() // drain
      sips.waitFor()

      // Clean up temp file
      tmpFile.toFile().delete()

      if (Files.exists(cachePath) && cachePath.toFile().length() > 0) Files.readAllBytes(cachePath) else null
    } catch (e: Exception) {
      log.debug("Thumbnail generation failed for $filename: ${e.message}")
      null
    }
  }

  /**
   * Sanitizes like get, so this deletes exactly the directory get used for this key.
   */
  fun clearForKey(cacheKey: String) {
    val sanitized = cacheKey.replace("/", "_").replace(":", "_")
    cacheRoot.resolve(sanitized).toFile().deleteRecursively()
  }
}
