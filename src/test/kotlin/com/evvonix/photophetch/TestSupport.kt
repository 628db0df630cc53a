package com.evvonix.photophetch

import com.evvonix.photophetch.model.DeviceInfo
import com.evvonix.photophetch.model.DeviceType
import com.evvonix.photophetch.model.ImportResult
import com.evvonix.photophetch.ui.AppState
import com.evvonix.photophetch.ui.DeviceScanState
import com.evvonix.photophetch.ui.PhotoListState
import com.evvonix.photophetch.util.ConfigStore
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import javax.swing.SwingUtilities
import kotlin.random.Random
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The stand-in phones of stubs/: the folders that ADB_STUB_ROOT and IOS_STUB_ROOT name (see the pom). */
object TestPhones {
    val android = File(System.getenv("ADB_STUB_ROOT"))
    val iphone = File(System.getenv("IOS_STUB_ROOT"))

    /** No phone is attached until a test fills a folder. */
    fun detachAll() {
        android.deleteRecursively()
        iphone.deleteRecursively()
    }

    /** A small JPEG or HEIC (by extension) at [path] under [root], with an EXIF Make when given. */
    fun picture(root: File, path: String, make: String? = null, taken: LocalDateTime? = null): File {
        val file = File(root, path).also { it.parentFile.mkdirs() }
        run("convert", "-size", "64x48", "xc:orange", file.path)
        if (make != null) run("exiftool", "-q", "-overwrite_original", "-Make=$make", file.path)
        if (taken != null) file.setLastModified(taken.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
        return file
    }

    /** A file that is no picture (a video clip, notes). */
    fun blob(root: File, path: String): File =
        File(root, path).also { it.parentFile.mkdirs(); it.writeBytes(Random.nextBytes(3000)) }

    fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.joinToString(" ")} failed: $output" }
    }

    /** An executable shell script standing in for a tool, printing [output] whatever it is asked. */
    fun fakeTool(dir: File, output: String): File = File(dir, "fake-tool").apply {
        writeText("#!/bin/sh\ncat <<'END'\n$output\nEND\n")
        setExecutable(true)
    }
}

/** A new AppState over default settings, importing into [staging] when given. */
fun freshState(staging: File? = null): AppState {
    File(System.getProperty("user.home"), ".photophetch/config.json").delete()
    return AppState(ConfigStore()).also { state -> staging?.let { state.updateStagingRoot(it.path) } }
}

fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T = runBlocking { withTimeout(60_000) { first(predicate) } }

/** Scans and opens the attached phone of [type], as a click on the Connect screen does. */
fun AppState.open(type: DeviceType): DeviceInfo {
    scanForDevices()
    val found = deviceScan.await { it is DeviceScanState.Found } as DeviceScanState.Found
    val device = found.devices.single { it.type == type }
    selectDevice(device)
    photoList.await { it is PhotoListState.Loaded }
    // loadPhotos goes on to pick the camera roll on the Swing thread: let it finish.
    SwingUtilities.invokeAndWait {}
    return device
}

/** Imports the current selection with the options [configure] sets, and waits for the result. */
fun AppState.importSelection(configure: (AppState.ImportConfig) -> AppState.ImportConfig = { it }): ImportResult {
    prepareImport()
    updateImportConfig(configure)
    startImport()
    return importResult.await { it != null }!!
}

/** Waits until [done] holds, then a moment more so that a wrong extra deletion would show. */
fun awaitSettled(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
    Thread.sleep(500)
}

/** Waits until [files] are gone (see awaitSettled). */
fun awaitDeleted(vararg files: File) = awaitSettled { files.none { it.exists() } }
