package com.evvonix.photophetch.util

import com.evvonix.photophetch.model.DeviceInfo
import com.evvonix.photophetch.model.DeviceType
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isWritable

/**
 * Resolves staging directory paths from a root config, a path template,
 * and device identity. Creates directories on demand.
 */
object StagingPath {

    /**
     * Zero-padded year-month-day, so folder names sort in date order.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /**
     * Resolve the staging directory for a device.
     *
     * @param stagingRoot Root path like /mnt/nas/Photos/Staging
     * @param template Pattern like {date}-{device}
     * @param device Device info (type + display name)
     * @param date Defaults to today
     * @return Resolved path, not yet created
     */
    fun resolve(
        stagingRoot: Path,
        template: String,
        device: DeviceInfo,
        date: LocalDate = LocalDate.now()
    ): Path {
        val dateStr = dateFormatter.format(date)
        // Only the device part is sanitized. A "/" in the template still creates nested folders. A
        // name that sanitize strips entirely leaves an empty device segment.
        val deviceStr = sanitize(deviceLabel(device))

        // Every occurrence of each placeholder is replaced. Any other braces stay as literal text.
        val folderName = template
            .replace("{date}", dateStr)
            .replace("{device}", deviceStr)

        return stagingRoot.resolve(folderName)
    }

    /**
     * Get a unique folder name for the staging root. If the base name
     * already exists, appends _2, _3, etc. so every import goes to
     * a fresh folder.
     */
    fun uniqueFolderName(stagingRoot: Path, baseName: String): String {
        val base = stagingRoot.resolve(baseName)
        if (!base.exists()) return baseName

        // Suffixes start at 2, giving "X", "X_2", "X_3", …
        var counter = 2
        while (true) {
            val name = "${baseName}_$counter"
            val path = stagingRoot.resolve(name)
            if (!path.exists()) return name
            counter++
        }
    }

    /**
     * Ensure the staging directory exists, creating it if needed.
     */
    fun ensureExists(path: Path): Path {
        if (!path.exists()) {
            // This also creates any missing parent directories.
            Files.createDirectories(path)
        }
        return path
    }

    /**
     * Validate that a staging root is reachable and writable.
     * Returns null if OK, or an error message if not.
     */
    fun validateStagingRoot(stagingRoot: Path): String? {
        // The blank check comes first, so an unset root reports as unconfigured rather than
        // reaching the filesystem checks.
        if (stagingRoot.toString().isBlank()) {
            return "Staging directory is not configured. Go to Settings to set it."
        }
        if (!stagingRoot.exists()) {
            return "Staging directory does not exist: $stagingRoot\nIs the NAS mounted?"
        }
        if (!stagingRoot.isDirectory()) {
            return "$stagingRoot is not a directory"
        }
        if (!stagingRoot.isWritable()) {
            return "$stagingRoot is not writable. Check NAS permissions."
        }
        return null
    }

    /**
     * Generate a label from device info for the path template.
     * E.g., "iPhone15Pro", "GalaxyS24Ultra"
     */
    fun deviceLabel(device: DeviceInfo): String {
        // Use the model name if available, otherwise the device type
        val name = when (device.type) {
            // "Apple iPhone 15 Pro" becomes "iPhone15Pro".
            DeviceType.IOS -> {
                // Extract just the model portion if possible
                device.displayName
                    .replace("Apple ", "")
                    .replace(" ", "")
            }
            DeviceType.ANDROID -> {
                // The brand is removed wherever it appears, not only as a prefix. "Samsung Galaxy
                // S24 Ultra" becomes "GalaxyS24Ultra".
                device.displayName
                    .replace("Google ", "")
                    .replace("Samsung ", "")
                    .replace(" ", "")
            }
        }
        // A blank result falls back to the capitalized type name, so IOS gives "Ios" and ANDROID
        // gives "Android".
        return name.ifBlank { device.type.name.lowercase().replaceFirstChar { it.uppercase() } }
    }

    /** Remove characters that aren't safe in directory names */
    private fun sanitize(name: String): String =
        name.replace(Regex("[^a-zA-Z0-9_\\-]"), "")
}
