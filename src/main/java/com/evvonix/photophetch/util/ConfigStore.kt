/*
 * Persists one AppConfig as pretty-printed JSON in a file under the user's home directory. load
 * returns a fresh AppConfig when the file is absent or cannot be read or decoded. save creates the
 * directory first. Errors while reading, decoding or writing are logged and not rethrown.
 */
package com.evvonix.photophetch.util

import com.evvonix.photophetch.model.AppConfig
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Reads and writes the app configuration as JSON to
 * ~/.photophetch/config.json.
 *
 * Uses kotlinx.serialization — no Android dependencies.
 */
class ConfigStore {
    private val log = LoggerFactory.getLogger(ConfigStore::class.java)

    private val configDir: Path = Paths.get(System.getProperty("user.home"), ".photophetch")
    private val configFile: Path = configDir.resolve("config.json")

    private val json = Json {
        prettyPrint = true
        // Lets a file with extra keys still decode instead of falling back to defaults.
        ignoreUnknownKeys = true
        // Writes fields even when they equal their defaults, so the saved file lists every
        // setting.
        encodeDefaults = true
    }

    /** Load config from disk. Returns defaults if file doesn't exist or is invalid. */
    fun load(): AppConfig {
        if (!configFile.exists()) {
            log.info("No config file found at $configFile — using defaults")
            return AppConfig()
        }

        return try {
            val content = configFile.readText()
            val config = json.decodeFromString<AppConfig>(content)
            log.info("Loaded config from $configFile")
            config
        } catch (e: Exception) {
            log.error("Failed to load config from $configFile: ${e.message}. Using defaults.", e)
            AppConfig()
        }
    }

    /** Save config to disk. Creates ~/.photophetch/ if needed. */
    fun save(config: AppConfig) {
        try {
            if (!configDir.exists()) {
                Files.createDirectories(configDir)
            }
            configFile.writeText(json.encodeToString(config))
            log.info("Saved config to $configFile")
        } catch (e: Exception) {
            // The failure is only logged, so the caller gets no sign that nothing was written.
            log.error("Failed to save config to $configFile: ${e.message}", e)
        }
    }
}
