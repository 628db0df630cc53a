/*
 * Lists, copies and deletes media on an Android device by running the adb command-line tool as a
 * child process and parsing its text output. Every device operation goes through runAdb, which
 * adds "-s serial" when a device is targeted and returns stdout and stderr merged. Success or
 * failure is judged by searching that text, not by exit code. detectDevices yields DeviceInfo
 * records carrying the serial that the other methods demand through requireSerial. listPhotos
 * turns ls -la lines into PhonePhoto entries whose devicePath pullPhoto and deletePhoto then act
 * on.
 */
package com.evvonix.photophetch.device

import com.evvonix.photophetch.model.DeviceInfo
import com.evvonix.photophetch.model.DeviceType
import com.evvonix.photophetch.model.MediaType
import com.evvonix.photophetch.model.PhonePhoto
import com.evvonix.photophetch.util.ExternalTools
import java.nio.file.Path
import java.time.Instant
import org.slf4j.LoggerFactory

/**
 * Connects to Android phones/tablets via ADB.
 */
class AndroidConnector(private val adbBin: String = "adb") : DeviceConnector {

    private val log = LoggerFactory.getLogger(AndroidConnector::class.java)
    /**
     * Resolved lazily on the first adb call, so constructing the connector does not touch the
     * tool.
     */
    private val resolvedAdb: String by lazy { ExternalTools.resolve(adbBin) }

    // Directories scanned when no others were found
    private val fallbackCameraDirs = listOf(
        "/storage/emulated/0/DCIM/Camera",
        "/storage/emulated/0/Pictures/Camera",
    )

    /**
     * Compared against lowercased extensions; any file whose extension is not listed is skipped,
     * and the video subset named in listPhotos decides MediaType.
     */
    private val mediaExtensions = setOf(
        "jpg", "jpeg",
        "heic", "heif", "avif", "webp", "png",
        "dng", "raw", "arw", "cr2", "cr3", "nef", "orf", "rw2", "tiff", "tif", "bmp",
        // Video
        "mp4", "m4v", "mov",
        "mpeg", "mpg", "mpe",
        "3gp", "3g2", "avi", "mkv", "webm",
    )

    override suspend fun detectDevices(): List<DeviceInfo> {
        val output = runAdb(null, "devices", "-l")
        return output.lines()
            .drop(1) // header line
            .filter { it.contains("device") && !it.startsWith("*") }
            .mapNotNull { line ->
                val parts = line.trim().split(Regex("\\s+"))
                // Only lines whose second column is exactly "device" survive, so entries in states
                // such as "unauthorized" or "offline" are dropped; the filter above is only a
                // coarse prefilter.
                if (parts.size < 2 || parts[1] != "device") return@mapNotNull null
                val serial = parts[0]
                // For example "model:Pixel_7" becomes "Pixel 7"; without a model token the default
                // name is used.
                val model = parts.firstOrNull { it.startsWith("model:") }
                    ?.removePrefix("model:")?.replace("_", " ") ?: "Android Device"
                val product = parts.firstOrNull { it.startsWith("product:") }
                    ?.removePrefix("product:")?.replace("_", " ")
                // A blank model, as from a bare "model:" token, falls back to the product name,
                // then to the default.
                DeviceInfo(
                    displayName = model.ifBlank { product ?: "Android Device" }.trim(),
                    type = DeviceType.ANDROID,
                    adbSerial = serial,
                )
            }
    }

    override suspend fun listPhotos(device: DeviceInfo): List<PhonePhoto> {
        val serial = requireSerial(device)
        val photos = mutableListOf<PhonePhoto>()

        // Build a list of directories to actually scan (avoid walking the whole storage)
        val dirsToScan = buildList {
            // Add subdirs under DCIM
            val dcim = runAdb(serial, "shell", "ls", "/storage/emulated/0/DCIM", "2>/dev/null")
            // The "2>/dev/null" argument is passed as text to the device shell, and the "No such
            // file" check still catches the message if it reaches the output.
            if (!dcim.contains("No such file") && dcim.isNotBlank()) {
                dcim.lines()
                    .map { it.trim() }
                    .filter { it.isNotBlank() && !it.contains("No such file") }
                    .forEach { sub -> add("/storage/emulated/0/DCIM/$sub") }
            }
            // Also check Pictures
            val pics = runAdb(serial, "shell", "ls", "/storage/emulated/0/Pictures", "2>/dev/null")
            if (!pics.contains("No such file") && pics.isNotBlank()) {
                pics.lines()
                    .map { it.trim() }
                    .filter { it.isNotBlank() && !it.contains("No such file") }
                    .forEach { sub -> add("/storage/emulated/0/Pictures/$sub") }
            }
            // Download is always added whether or not it exists; the per-folder check below skips
            // folders that are missing or empty.
            add("/storage/emulated/0/Download")
        }.ifEmpty { fallbackCameraDirs }

        // ls -la output per dir
        for (dir in dirsToScan) {
            val check = runAdb(serial, "shell", "ls", shellQuote(dir), "2>/dev/null")
            if (check.contains("No such file") || check.isBlank()) continue

            // The album is the last path segment, e.g. "/storage/emulated/0/DCIM/Camera" gives
            // "Camera".
            val albumName = dir.substringAfterLast("/")

            // ls -la gives: -rw-rw---- 1 user group 2458624 2024-01-15 14:32 IMG_4567.jpg
            val lsOutput = runAdb(serial, "shell", "ls", "-la", shellQuote(dir))
            for (line in lsOutput.lines()) {
                val trimmed = line.trim()
                // Skips the "total" header and directory entries, whose mode string starts with
                // "d".
                if (trimmed.isBlank() || trimmed.startsWith("total") || trimmed.startsWith("d")) continue
                // The limit keeps a filename with spaces whole: "-rw-rw---- 1 user group 2458624
                // 2024-01-15 14:32 IMG 1.jpg" gives size "2458624", date "2024-01-15", time
                // "14:32" and filename "IMG 1.jpg".
                val parts = trimmed.split(Regex("\\s+"), limit = 8)
                if (parts.size < 8) continue

                val filename = parts[7].trim()
                // A name without a dot yields "" and is skipped; "A.JPG" yields "jpg".
                val ext = filename.substringAfterLast(".", "").lowercase()
                if (ext !in mediaExtensions) continue

                val size = parts[4].toLongOrNull() ?: 0L
                val takenAt = parseDate(parts[5], parts[6])

                photos.add(PhonePhoto(
                    devicePath = "$dir/$filename",
                    filename = filename,
                    sizeBytes = size,
                    dateTaken = takenAt,
                    exifMake = null,
                    exifModel = null,
                    mediaType = if (ext in setOf("mp4", "m4v", "mov", "mpeg", "mpg", "mpe", "3gp", "3g2", "avi", "mkv", "webm")) MediaType.VIDEO else MediaType.PHOTO,
                    sourceFolder = albumName,
                ))
            }
        }

        // Newest first; entries whose date failed to parse carry the epoch and sort last.
        return photos.sortedByDescending { it.dateTaken }
    }

    override suspend fun pullPhoto(device: DeviceInfo, photo: PhonePhoto, destinationDir: Path): Path {
        val serial = requireSerial(device)
        val destFile = destinationDir.resolve(photo.filename)
        val baseDir = destinationDir.toAbsolutePath().normalize()
        val target = destFile.toAbsolutePath().normalize()
        // The device-supplied name must resolve strictly inside destinationDir: "../x.jpg" lands
        // outside and "." equals the base, so both are rejected.
        if (!target.startsWith(baseDir) || target == baseDir) {
            throw DeviceException("Invalid file name from device: ${photo.filename}")
        }

        // adb pull preserves original files — never modifies anything on device
        val result = runAdb(serial, "pull", photo.devicePath, destFile.toAbsolutePath().toString())
        // Success is read from adb's summary text; the exit code is not consulted here.
        if (!result.contains("pulled") && !result.contains("1 file")) {
            throw DeviceException("adb pull failed for ${photo.filename}: $result")
        }
        log.info("Pulled ${photo.filename} → ${destFile.toAbsolutePath()}")
        return destFile
    }

    /**
     * Unlike pullPhoto, no destination check is made and failure is reported as false instead of
     * an exception.
     */
    override suspend fun pullToFile(device: DeviceInfo, devicePath: String, destinationPath: Path): Boolean {
        val serial = requireSerial(device)
        val result = runAdb(serial, "pull", devicePath, destinationPath.toAbsolutePath().toString())
        return result.contains("pulled") || result.contains("1 file")
    }

    /**
     * Falls back to the display name when the device has no serial.
     */
    override fun cacheKey(device: DeviceInfo): String = device.adbSerial ?: device.displayName

    override suspend fun deletePhoto(device: DeviceInfo, photo: PhonePhoto) {
        val serial = requireSerial(device)
        // The path is quoted so the device shell treats it as a single argument
        val quotedPath = "'" + photo.devicePath.replace("'", "'\\''") + "'"
        val result = runAdb(serial, "shell", "rm", quotedPath)
        // Only these two messages count as failure; any other output, including none, is treated
        // as a successful delete.
        if (result.contains("No such file") || result.contains("Permission denied")) {
            throw DeviceException("Failed to delete ${photo.filename}: $result")
        }
        log.info("Deleted ${photo.filename} from device")
    }

    /**
     * No checksum is computed on the device; null is returned for every photo.
     */
    override suspend fun remoteChecksum(device: DeviceInfo, photo: PhonePhoto): String? = null

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun requireSerial(device: DeviceInfo): String =
        device.adbSerial ?: throw DeviceException("No ADB serial for device: ${device.displayName}")

    /**
     * Wraps the value in single quotes for the device shell, e.g. O'Brien becomes 'O'\''Brien'.
     */
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"

    private fun parseDate(datePart: String, timePart: String): Instant {
        return try {
            val timeClean = timePart.substringBefore(".")
            // ls prints "14:32" (length 5) or "14:32:05.123"; the fraction is stripped first,
            // picking the minute or seconds pattern. The time is read in the host's default zone,
            // and any parse failure gives Instant.EPOCH.
            val pattern = if (timeClean.length == 5) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd HH:mm:ss"
            java.time.LocalDateTime.parse("$datePart $timeClean", java.time.format.DateTimeFormatter.ofPattern(pattern))
                .atZone(java.time.ZoneId.systemDefault()).toInstant()
        } catch (_: Exception) { Instant.EPOCH }
    }

    private fun runAdb(serial: String?, vararg args: String): String {
        val cmd = buildList {
            add(resolvedAdb)
            if (serial != null) { add("-s"); add(serial) }
            addAll(args)
        }
        log.debug("Running: ${cmd.joinToString(" ")}")
        // Merging stderr into the output lets callers search error messages such as "No such file"
        // in the returned text.
        val process = ProcessBuilder(cmd)
            .redirectErrorStream(true)
            .start()
        // All output is read before waiting, so the child cannot stall on a full pipe.
        val output = process.inputStream.reader().readText()
        val exitCode = process.waitFor()
        // A non-zero exit is only logged, never thrown; exits whose output contains "No such file"
        // are not logged at all.
        if (exitCode != 0 && !output.contains("No such file")) {
            log.warn("adb exited $exitCode: $output")
        }
        return output
    }
}
