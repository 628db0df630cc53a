/*
 * Talks to iOS devices by running a bundled Python script as a subprocess for each operation and
 * reading what it prints. Device and photo listing parse a JSON array from the helper's output.
 * Pull, thumbnail pull and delete count any "Error" text in the output as failure. Every call goes
 * through runHelper, which uses the Python binary chosen at construction and the script path, so
 * the script is written to a temp file only on the first helper call. Listed photos then go
 * through Live Photo pairing and are sorted newest first.
 */
package com.evvonix.photophetch.device

import com.evvonix.photophetch.model.DeviceInfo
import com.evvonix.photophetch.model.DeviceType
import com.evvonix.photophetch.model.MediaType
import com.evvonix.photophetch.model.PhonePhoto
import com.evvonix.photophetch.util.ExternalTools
import java.io.File
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.slf4j.LoggerFactory

/**
 * iOS device connector using pymobiledevice3 via a bundled Python helper script.
 *
 * The Python helper is embedded as a JAR resource, extracted to a temp file at
 * runtime and invoked as a subprocess.
 */
class IosConnector(
    pythonBinOverride: String? = null,
) : DeviceConnector {

    private val log = LoggerFactory.getLogger(IosConnector::class.java)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Resolved once per instance: an explicit override wins, otherwise the pipx locations are
     * probed.
     */
    internal val pythonBin: String = pythonBinOverride ?: discoverPython()

    /**
     * Path of the bundled Python helper script, extracted to a temp file on first use.
     */
    internal val helperScript: String by lazy { extractHelperScript() }

    companion object {
        /**
         * Well-known locations of the pymobiledevice3 pipx virtualenv's Python binary.
         */
        private val PIPX_PYTHON_CANDIDATES = listOf(
            System.getProperty("user.home") + "/Library/Application Support/pipx/venvs/pymobiledevice3/bin/python3",
            System.getProperty("user.home") + "/.local/pipx/venvs/pymobiledevice3/bin/python3",
            "/usr/local/pipx/venvs/pymobiledevice3/bin/python3",
        )

        /**
         * Probe the pipx locations first; fall back to `python3` on PATH.
         */
        fun discoverPython(): String {
            // Candidates are tried in list order and the first existing file wins; the bare
            // fallback name is left for the operating system to find on PATH when the process
            // starts.
            for (candidate in PIPX_PYTHON_CANDIDATES) {
                if (File(candidate).exists()) return candidate
            }
            return "python3"
        }

        /** True if a pipx Python was found or the `python3` fallback runs. */
        fun isPythonAvailable(): Boolean {
            val p = discoverPython()
            // A candidate path passes if the file exists; otherwise the check is handed to
            // ExternalTools.isAvailable.
            return File(p).exists() || ExternalTools.isAvailable(p)
        }
    }

    override suspend fun detectDevices(): List<DeviceInfo> {
        return try {
            val output = runHelper(null, "list-devices")
            // Blank output or output starting with "Error" means no devices. Any exception, such
            // as JSON that is not an array, is logged and also gives an empty list.
            if (output.isBlank() || output.startsWith("Error")) return emptyList()

            val arr = json.parseToJsonElement(output).jsonArray
            arr.map { obj ->
                val o = obj.jsonObject
                // A missing udid stays null, and runHelper then leaves out the --udid argument.
                DeviceInfo(
                    displayName = o["name"]?.jsonPrimitive?.contentOrNull ?: "iPhone",
                    type = DeviceType.IOS,
                    udid = o["udid"]?.jsonPrimitive?.contentOrNull,
                )
            }
        } catch (e: Exception) {
            log.warn("iOS device detection failed: ${e.message}")
            emptyList()
        }
    }

    override suspend fun listPhotos(device: DeviceInfo): List<PhonePhoto> {
        return try {
            val output = runHelper(device, "list-photos")
            if (output.isBlank() || output.startsWith("Error")) return emptyList()

            val arr = json.parseToJsonElement(output).jsonArray
            val photos = arr.mapNotNull { obj ->
                try {
                    val o = obj.jsonObject
                    // Entries without devicePath or filename are dropped; a missing or non-numeric
                    // sizeBytes becomes 0.
                    val devicePath = o["devicePath"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val filename = o["filename"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val sizeBytes = o["sizeBytes"]?.jsonPrimitive?.longOrNull ?: 0L
                    val dateIso = o["dateIso"]?.jsonPrimitive?.contentOrNull
                    val sourceFolder = o["sourceFolder"]?.jsonPrimitive?.contentOrNull ?: "DCIM"
                    val mediaType = o["mediaType"]?.jsonPrimitive?.contentOrNull ?: "PHOTO"

                    // A zoneless timestamp is first read as UTC by appending "Z". If that fails,
                    // it is read as local time in the system zone. A missing or unparseable value
                    // becomes EPOCH.
                    val dateTaken = if (dateIso != null) {
                        try {
                            Instant.parse("${dateIso}Z")
                        } catch (_: Exception) {
                            try {
                                LocalDateTime.parse(dateIso)
                                    .atZone(ZoneId.systemDefault())
                                    .toInstant()
                            } catch (_: Exception) {
                                Instant.EPOCH
                            }
                        }
                    } else {
                        Instant.EPOCH
                    }

                    // Any mediaType other than "VIDEO" maps to PHOTO. A still is flagged by having
                    // a companionDevicePath. The motion flag matches a JSON true as well as the
                    // string "true", because both have the content "true".
                    PhonePhoto(
                        devicePath = devicePath,
                        filename = filename,
                        sizeBytes = sizeBytes,
                        dateTaken = dateTaken,
                        exifMake = "Apple",
                        exifModel = null,
                        mediaType = if (mediaType == "VIDEO") MediaType.VIDEO else MediaType.PHOTO,
                        sourceFolder = sourceFolder,
                        isLivePhotoStill = o["companionDevicePath"]?.jsonPrimitive?.contentOrNull != null,
                        isLivePhotoMotion = o["isLivePhotoMotion"]?.jsonPrimitive?.contentOrNull == "true",
                        companionDevicePath = o["companionDevicePath"]?.jsonPrimitive?.contentOrNull,
                    )
                } catch (e: Exception) {
                    // One malformed entry is skipped without losing the rest of the listing.
                    log.debug("Failed to parse photo entry: ${e.message}")
                    null
                }
            }
            // Pairing only ever sets flags to true, so flags already sent by the helper are kept.
            // Entries with EPOCH dates sort last.
            tagLivePhotoPairs(photos).sortedByDescending { it.dateTaken }
        } catch (e: Exception) {
            log.error("iOS photo listing failed: ${e.message}")
            emptyList()
        }
    }

    override suspend fun pullPhoto(
        device: DeviceInfo,
        photo: PhonePhoto,
        destinationDir: Path,
    ): Path {
        val destFile = destinationDir.resolve(photo.filename)
        val baseDir = destinationDir.toAbsolutePath().normalize()
        val normalizedDest = destFile.toAbsolutePath().normalize()
        // Example: with destinationDir /tmp/out, a filename "../a.HEIC" normalizes to /tmp/a.HEIC,
        // which is outside /tmp/out, so it is rejected. A filename like "." normalizes to the
        // directory itself and is rejected too.
        if (!normalizedDest.startsWith(baseDir) || normalizedDest == baseDir) {
            throw DeviceException("Invalid filename for pull: ${photo.filename}")
        }
        // The absolute path is passed so the helper's working directory does not matter.
        val output = runHelper(device, "pull", photo.devicePath, destFile.toAbsolutePath().toString())

        // Success needs both conditions. Output containing "Error" anywhere fails the pull even if
        // the file was written.
        return if (!output.contains("Error") && destFile.toFile().exists()) {
            log.info("Pulled ${photo.filename} → ${destFile.toAbsolutePath()}")
            destFile
        } else {
            throw DeviceException("AFC pull failed for ${photo.filename}: $output")
        }
    }

    override suspend fun pullToFile(
        device: DeviceInfo,
        devicePath: String,
        destinationPath: Path,
    ): Boolean {
        // Unlike pullPhoto, a failure here returns false instead of throwing.
        val output = runHelper(device, "pull-thumb", devicePath, destinationPath.toAbsolutePath().toString())
        return !output.contains("Error") && destinationPath.toFile().exists()
    }

    /**
     * Falls back to the display name when there is no udid.
     */
    override fun cacheKey(device: DeviceInfo): String = device.udid ?: device.displayName

    override suspend fun deletePhoto(device: DeviceInfo, photo: PhonePhoto) {
        // Only "Error" in the output signals failure; the exit code is not checked.
        val output = runHelper(device, "delete", photo.devicePath)
        if (output.contains("Error")) {
            throw DeviceException("AFC delete failed for ${photo.filename}: $output")
        }
        log.info("Deleted ${photo.filename} from device")
    }

    /**
     * No remote checksum is produced for iOS devices.
     */
    override suspend fun remoteChecksum(device: DeviceInfo, photo: PhonePhoto): String? = null

    /**
     * Run the bundled Python helper on [device]'s iPhone (by its udid) and return stdout.
     */
    private fun runHelper(device: DeviceInfo?, vararg args: String): String {
        // The argument order is interpreter, script, optional --udid, then the subcommand and its
        // arguments. listOfNotNull drops the udid entry when it is null.
        val cmd = listOfNotNull(pythonBin, helperScript, device?.udid?.let { "--udid=$it" }) + args
        log.debug("Running: ${cmd.joinToString(" ")}")

        val process = ProcessBuilder(cmd)
            .redirectErrorStream(false)
            .start()

        // stderr is read on its own thread, so a helper that writes much there can't stall
        // before its stdout ends.
        var stderr = ""
        val stderrReader = thread { stderr = process.errorStream.bufferedReader().readText() }
        // This reads until the helper closes stdout. Joining afterwards ensures the stderr
        // variable has been assigned before it is read below. The exit status from waitFor is not
        // used.
        val stdout = process.inputStream.bufferedReader().readText()
        stderrReader.join()
        process.waitFor()

        if (stderr.isNotBlank()) {
            log.warn("iOS helper stderr: $stderr")
        }

        // Trimming lets the startsWith("Error") checks and the JSON parsing start at the first
        // real character.
        return stdout.trim()
    }

    /**
     * Extract the bundled helper script from JAR resources to a temp file.
     * Called once on first use (lazy).
     */
    private fun extractHelperScript(): String {
        val resourcePath = "/scripts/photophetch-ios-helper.py"
        val stream = IosConnector::class.java.getResourceAsStream(resourcePath)
            ?: error("Bundled iOS helper script not found in JAR. Expected resource: $resourcePath")

        val tempFile = File.createTempFile("photophetch-ios-helper", ".py")
        // The temp copy is removed when the JVM exits normally.
        tempFile.deleteOnExit()
        tempFile.outputStream().use { output ->
            stream.use { it.copyTo(output) }
        }
        tempFile.setExecutable(true)

        log.info("Extracted iOS helper script to ${tempFile.absolutePath}")
        return tempFile.absolutePath
    }

    /**
     * Tag Live Photo pairs after listing — HEIC stills get
     * `isLivePhotoStill = true`, .MOV companions get `isLivePhotoMotion = true`.
     * Pairs are matched by same stem with a case-insensitive extension check.
     */
    private fun tagLivePhotoPairs(photos: List<PhonePhoto>): List<PhonePhoto> {
        // Example: "IMG_1.HEIC" and "IMG_1.MOV" share the stem "IMG_1". A name without a dot is
        // its own stem.
        val byStem = photos.groupBy { it.filename.substringBeforeLast(".", it.filename) }
        return photos.map { photo ->
            val stem = photo.filename.substringBeforeLast(".", photo.filename)
            val siblings = byStem[stem] ?: return@map photo
            val hasHeic = siblings.any { it.filename.endsWith(".HEIC", ignoreCase = true) || it.filename.endsWith(".HEIF", ignoreCase = true) }
            val hasMov = siblings.any { it.filename.endsWith(".MOV", ignoreCase = true) }
            // A group is tagged only when it holds both a HEIC/HEIF file and a MOV file. A stem
            // with just .JPG and .MOV is left unchanged.
            if (!hasHeic || !hasMov) return@map photo
            // The extension is lowercased, so "IMG_1.mov" is tagged the same as "IMG_1.MOV".
            val ext = photo.filename.substringAfterLast(".", "").lowercase()
            when (ext) {
                "heic", "heif" -> photo.copy(isLivePhotoStill = true)
                "mov" -> photo.copy(isLivePhotoMotion = true)
                else -> photo
            }
        }
    }
}
