/*
 * Locates external executables: resolve returns the absolute path of the first executable match in
 * a fixed directory list, or else the bare name, and isAvailable falls back to launching the name
 * with --version.
 */
package com.evvonix.photophetch.util

import java.io.File

object ExternalTools {

    /**
     * Order matters, because the first directory holding an executable match wins.
     */
    private val searchPaths = listOf(
        "/usr/local/bin",
        "/opt/homebrew/bin",
        "/usr/bin",
        "/bin",
        System.getProperty("user.home") + "/.local/bin",
        "/usr/local/opt/exiftool/bin"
    )

    fun resolve(toolName: String): String {
        for (dir in searchPaths) {
            val file = File(dir, toolName)
            if (file.exists() && file.canExecute()) {
                return file.absolutePath
            }
        }
        return toolName
    }

    fun isAvailable(toolName: String): Boolean {
        // First check known paths
        val resolved = resolve(toolName)
        if (resolved != toolName) return true

        // Then try via PATH using ProcessBuilder
        return try {
            val p = ProcessBuilder(toolName, "--version")
                .redirectErrorStream(true)
                .start()
            // Draining the merged output keeps a chatty tool from blocking on a full pipe before
            // waitFor.
            p.inputStream.readBytes()
            // A tool that starts counts as available, whatever its exit code
            p.waitFor()
            true
        } catch (_: Exception) {
            false
        }
    }
}
