/*
 * Copies a job's selected photos from a phone into a staging folder and records one CopyResult per
 * file. run filters the list, picks a target folder for each photo and hands it to copyOne; when
 * the job asks for them, it also hands over each Live Photo still's motion clip. copyOne pulls the
 * file through the DeviceConnector, may convert HEIC to JPEG with sips, hashes the staged file,
 * and checks it against a remote checksum or the expected size. It then reads the EXIF Make with
 * exiftool. Exceptions inside copyOne become results that carry an error, so one bad file does not
 * stop the batch.
 */
package com.evvonix.photophetch.transfer

import com.evvonix.photophetch.device.DeviceConnector
import com.evvonix.photophetch.model.CopyResult
import com.evvonix.photophetch.model.DeviceInfo
import com.evvonix.photophetch.model.ImportJob
import com.evvonix.photophetch.model.ImportResult
import com.evvonix.photophetch.model.MediaType
import com.evvonix.photophetch.model.PhonePhoto
import com.evvonix.photophetch.util.ExternalTools
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Instant
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import org.slf4j.LoggerFactory

// ─── Copier ───────────────────────────────────────────────────────────────────

class Copier(
    private val connector: DeviceConnector,
    private val device: DeviceInfo
) {
    private val log = LoggerFactory.getLogger(Copier::class.java)

    /**
     * Pull all selected photos from the device into the staging directory.
     * For each photo: stream from device → compute SHA-256 locally → verify.
     * Also reads EXIF Make via exiftool if available.
     */
    suspend fun run(
        job: ImportJob,
        onProgress: (done: Int, total: Int, current: String) -> Unit = { _, _, _ -> }
    ): ImportResult {
        val startedAt = Instant.now()
        val results   = mutableListOf<CopyResult>()
        // The staging folder is stagingRoot/folderName; mkdirs also creates missing parents, and
        // its boolean result is not checked.
        val stagingDir = job.stagingRoot.resolve(job.folderName)
        if (!stagingDir.exists()) stagingDir.toFile().mkdirs()

        // Motion clips are dropped before counting, so the total passed to onProgress is the
        // number of photos walked here; companion clips copied later are not part of it.
        val allToImport = if (job.stripLivePhotoMotion) {
            job.selectedPhotos.filter { !it.isLivePhotoMotion }
        } else {
            job.selectedPhotos
        }

        // onProgress gets the zero-based index before the copy starts, so done counts photos
        // already finished, not the one named.
        allToImport.forEachIndexed { idx, photo ->
            onProgress(idx, allToImport.size, photo.filename)
            val targetDir = if (job.preserveFolderStructure) {
                // With a blank sourceFolder and devicePath "/DCIM/100APPLE/IMG_1.HEIC" this gives
                // "100APPLE". A path without "/DCIM/", or a file lying directly under it, yields
                // "" and falls back to "Camera".
                val src = photo.sourceFolder.ifBlank {
                    photo.devicePath
                        .substringAfter("/DCIM/", "")
                        .substringBeforeLast("/", "")
                        .ifBlank { "Camera" }
                }
                // A folder such as "../x" would escape the staging folder; resolveInside then
                // returns stagingDir itself instead.
                resolveInside(stagingDir, src).also { it.toFile().mkdirs() }
            } else {
                stagingDir
            }
            val result = copyOne(photo, targetDir, job.convertHeicToJpeg)
            results += result
            if (result.error != null) {
                log.error("Failed to copy ${photo.filename}: ${result.error}")
            }

            // Live Photo still: also import its motion companion
            val companionPath = photo.companionDevicePath
            // The companion needs all three conditions. It goes into the same targetDir as its
            // still, so the pair stays together.
            if (job.importLivePhotoCompanions && photo.isLivePhotoStill && companionPath != null) {
                val companionFilename = companionPath.substringAfterLast("/")
                val companionPhoto = photo.copy(
                    devicePath = companionPath,
                    filename = companionFilename,
                    // The still's size, type and format say nothing of the clip: 0 is an unknown size.
                    sizeBytes = 0L,
                    mediaType = MediaType.VIDEO,
                    isHeic = false,
                    isLivePhotoStill = false,
                    isLivePhotoMotion = true,
                    companionDevicePath = null
                )
                // A zero sizeBytes and convertHeic=false make verification use the remote checksum
                // if there is one, and otherwise only require a non-empty file.
                val companionResult = copyOne(companionPhoto, targetDir, convertHeic = false)
                results += companionResult
                if (companionResult.error != null) {
                    log.error("Failed to copy companion $companionFilename: ${companionResult.error}")
                }
            }
        }

        // A final call with done equal to total and an empty name marks completion; it is made
        // even for an empty list, as (0, 0, "").
        onProgress(allToImport.size, allToImport.size, "")
        return ImportResult(job, results, startedAt, Instant.now())
    }

    private suspend fun copyOne(
        photo: PhonePhoto,
        stagingDir: Path,
        convertHeic: Boolean
    ): CopyResult {
        // Declared outside try so the catch block can delete whatever was pulled before the
        // failure.
        var stagedFile: Path? = null
        return try {
            // Pull from device
            stagedFile = connector.pullPhoto(device, photo, stagingDir)

            // Convert HEIC → JPEG if requested
            val finalFile = if (convertHeic && photo.isHeic) {
                val converted = convertHeicToJpeg(stagedFile)
                // The .heic is removed only after convertHeicToJpeg returns; if sips throws, the
                // catch block deletes the pulled file instead.
                Files.deleteIfExists(stagedFile)  // remove the .heic after successful conversion
                converted
            } else {
                stagedFile
            }

            // Compute staged local hash
            val stagedHash = finalFile.inputStream().use { it.sha256() }
            val stagedSize = finalFile.toFile().length()

            // Remote checksum, if the connector can provide one
            val remoteChecksum = connector.remoteChecksum(device, photo)

            // Cases are checked in order. A converted file only has to be non-empty; otherwise a
            // remote checksum wins over size. For example, sizeBytes 2048 with a staged 2048-byte
            // file verifies, while a staged empty file never does.
            val verified = when {
                // After HEIC→JPEG conversion the hash won't match the HEIC original —
                // just verify the file exists and is non-empty
                convertHeic && photo.isHeic -> {
                    stagedSize > 0
                }
                remoteChecksum != null -> remoteChecksum.equals(stagedHash, ignoreCase = true)
                photo.sizeBytes != 0L  -> stagedSize == photo.sizeBytes && stagedSize > 0
                else                   -> stagedSize > 0
            }

            val exifMake = readExifMake(finalFile)

            CopyResult(
                photo = photo,
                destinationPath = finalFile,
                sourceSha256 = remoteChecksum ?: "(not available)",
                destSha256 = stagedHash,
                verified = verified,
                convertedFromHeic = convertHeic && photo.isHeic,
                exifVerified = exifMake?.isNotBlank(),
                exifMake = exifMake,
                error = when {
                    // The message tells a failed checksum comparison apart from a failed size or
                    // existence check.
                    !verified && remoteChecksum != null -> "Hash mismatch — file may be corrupt"
                    !verified                           -> "Copy failed — file missing or size mismatch"
                    else                                -> null
                }
            )
        } catch (e: Exception) {
            // The reported destinationPath is where the file would have been staged, whether or
            // not it exists.
            stagedFile?.let { Files.deleteIfExists(it) }
            CopyResult(
                photo = photo,
                destinationPath = stagingDir.resolve(photo.filename),
                sourceSha256 = "(error)",
                destSha256 = "(error)",
                verified = false,
                error = e.message ?: e.javaClass.simpleName
            )
        }
    }

    /**
     * Convert a HEIC file to JPEG using macOS built-in `sips`.
     * Returns the path to the new JPEG file (same directory, .jpg extension).
     */
    private fun convertHeicToJpeg(heicFile: Path): Path {
        // Only a trailing .heic or .heif, in any case, is replaced; "IMG_1.HEIC" becomes
        // "IMG_1.jpg" in the same folder.
        val jpegName = heicFile.fileName.toString()
            .replace(Regex("\\.(heic|heif)$", RegexOption.IGNORE_CASE), ".jpg")
        val jpegFile = heicFile.parent.resolve(jpegName)

        log.info("Converting ${heicFile.fileName} → $jpegName")
        val process = ProcessBuilder(
            "sips", "--setProperty", "format", "jpeg",
            "--setProperty", "formatOptions", "high",
            heicFile.toAbsolutePath().toString(),
            "--out", jpegFile.toAbsolutePath().toString()
        ).redirectErrorStream(true).start()

        // Stderr is merged into stdout, and the output is read in full before waitFor, so the
        // error message includes what sips printed.
        val output = process.inputStream.bufferedReader().readText()
        val exit = process.waitFor()
        if (exit != 0) throw RuntimeException("sips conversion failed (exit $exit): $output")
        if (!jpegFile.exists()) throw RuntimeException("sips ran but output file not found: ${jpegFile.toAbsolutePath()}")
        return jpegFile
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private fun resolveInside(base: Path, relative: String): Path {
        // Both sides are made absolute and normalized before startsWith, so ".." segments collapse
        // first; the check compares path elements, not string prefixes.
        val root = base.toAbsolutePath().normalize()
        val target = root.resolve(relative).normalize()
        if (target.startsWith(root)) return base.resolve(relative).normalize()
        log.warn("Folder '$relative' lies outside ${base.toAbsolutePath()}; using staging root")
        return base
    }

    /**
     * Reads in 64 KiB chunks until read returns -1, and encodes each digest byte as two lowercase
     * hex digits, giving 64 characters.
     */
    private fun InputStream.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        use { stream ->
            val buf = ByteArray(65536)
            var n: Int
            while (stream.read(buf).also { n = it } != -1) digest.update(buf, 0, n)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun readExifMake(file: Path): String? {
        return try {
            val process = ProcessBuilder(
                ExternalTools.resolve("exiftool"),
                "-Make", "-s3",
                file.toAbsolutePath().toString()
            ).redirectErrorStream(false).start()
            val make = process.inputStream.bufferedReader().readText()
            // Stderr is kept separate, so warnings do not mix into the Make value; it is read to
            // the end after stdout before waiting.
            process.errorStream.readBytes()
            process.waitFor()
            // Returns "" when exiftool ran but reported no Make, and null only when it could not
            // be run, so exifVerified is false in the first case and null in the second.
            make.lines().filter { !it.startsWith("Warning:") && !it.startsWith("Error:") && it.isNotBlank() }
                .firstOrNull()?.trim() ?: ""
        } catch (e: Exception) {
            // A failure to start or read exiftool is logged only at debug level, and null is
            // returned.
            log.debug("exiftool not available: ${e.message}")
            null
        }
    }
}
