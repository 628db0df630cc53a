/*
 * Holds the UI state of a phone photo import flow as StateFlows and moves it through connect,
 * browse, import setup, importing and verify screens. A device scan fills deviceScan, and picking
 * a device starts a photo listing that is grouped into folders and narrowed into visiblePhotos.
 * The user's selection set feeds prepareImport, which fills importConfig, and then startImport,
 * which runs a Copier and stores the ImportResult that the delete methods read. Settings changes
 * update config and are written back through ConfigStore at once. Work starts in one scope on
 * Dispatchers.Main, and blocking device, file and process work is moved to Dispatchers.IO.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.device.AndroidConnector
import com.evvonix.photophetch.device.DeviceConnector
import com.evvonix.photophetch.device.DeviceException
import com.evvonix.photophetch.device.IosConnector
import com.evvonix.photophetch.model.AppConfig
import com.evvonix.photophetch.model.DeviceInfo
import com.evvonix.photophetch.model.DeviceType
import com.evvonix.photophetch.model.ImportJob
import com.evvonix.photophetch.model.ImportResult
import com.evvonix.photophetch.model.PhonePhoto
import com.evvonix.photophetch.transfer.Copier
import com.evvonix.photophetch.util.ConfigStore
import com.evvonix.photophetch.util.ExifFilter
import com.evvonix.photophetch.util.StagingPath
import java.nio.file.Paths
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.LoggerFactory

class AppState(private val configStore: ConfigStore) {
    private val log = LoggerFactory.getLogger(AppState::class.java)
    /**
     * SupervisorJob keeps one failing child coroutine, such as a failed scan, from cancelling the
     * others launched in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Config
    internal val _config = MutableStateFlow(configStore.load())
    val config: StateFlow<AppConfig> = _config.asStateFlow()

    // Navigation
    private val _currentScreen = MutableStateFlow(Screen.CONNECT)
    val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()

    fun navigateTo(screen: Screen) {
        _currentScreen.value = screen
    }

    // Device discovery
    private val _deviceScan = MutableStateFlow<DeviceScanState>(DeviceScanState.Idle)
    val deviceScan: StateFlow<DeviceScanState> = _deviceScan.asStateFlow()

    private val _selectedDevice = MutableStateFlow<DeviceInfo?>(null)
    val selectedDevice: StateFlow<DeviceInfo?> = _selectedDevice.asStateFlow()

    // Incremented whenever new thumbnails land in the cache
    private val _thumbnailVersion = MutableStateFlow(0)
    val thumbnailVersion: StateFlow<Int> = _thumbnailVersion.asStateFlow()

    /**
     * Sets Scanning before the IO work starts. If either connector throws, both lists are lost and
     * the state becomes Error with the exception message. With no configured path, adb is looked
     * up as "adb". A blank python3 path is treated the same as null, matching connectorFor.
     */
    fun scanForDevices() {
        scope.launch {
            _deviceScan.value = DeviceScanState.Scanning
            try {
                val devices = withContext(Dispatchers.IO) {
                    val cfg = _config.value
                    AndroidConnector(cfg.adbPath ?: "adb").detectDevices() +
                        IosConnector(cfg.python3Path?.takeIf { it.isNotBlank() }).detectDevices()
                }
                _deviceScan.value = DeviceScanState.Found(devices)
            } catch (e: Exception) {
                log.error("Device scan failed", e)
                _deviceScan.value = DeviceScanState.Error(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * The device is stored before loadPhotos runs because the listing coroutine compares its
     * device with _selectedDevice to discard results that are no longer wanted.
     */
    fun selectDevice(device: DeviceInfo) {
        _selectedDevice.value = device
        loadPhotos(device)
        navigateTo(Screen.BROWSE)
    }

    // Photo listing
    private val _photoList = MutableStateFlow<PhotoListState>(PhotoListState.Idle)
    val photoList: StateFlow<PhotoListState> = _photoList.asStateFlow()

    private val _selectedFolder = MutableStateFlow<String?>(null) // null = All Photos virtual folder
    val selectedFolder: StateFlow<String?> = _selectedFolder.asStateFlow()

    /**
     * Worked out again on every read from the current listing. It is false while the listing is
     * not Loaded.
     */
    val shootingInHeic: Boolean
        get() = (_photoList.value as? PhotoListState.Loaded)?.all?.let { ExifFilter.isShootingInHeic(it) } ?: false

    /**
     * Clears the folder and the selection before listing, so nothing from a previous device stays
     * selected while Loading is shown.
     */
    fun loadPhotos(device: DeviceInfo) {
        scope.launch {
            _photoList.value = PhotoListState.Loading
            _selectedFolder.value = null
            _selectedPhotos.value = emptySet()
            try {
                val connector = connectorFor(device)
                val photos = withContext(Dispatchers.IO) {
                    connector.listPhotos(device)
                }
                // A listing that ends after another device was picked is dropped.
                if (device != _selectedDevice.value) return@launch
                val folders = buildFolderList(photos)
                _photoList.value = PhotoListState.Loaded(photos, folders)
                // Auto-select Camera Roll by default
                val cameraRoll = folders.firstOrNull { it.isCameraRoll }
                // If no folder counts as a camera roll, this passes null and the virtual All
                // Photos folder is shown.
                selectFolder(cameraRoll?.name)
                // iOS: pre-fetch thumbnails in the background.
                if (device.type == DeviceType.IOS && connector is IosConnector) {
                    // Runs as a child of this listing coroutine on the IO dispatcher, so the grid
                    // can show the list while thumbnails are still arriving.
                    launch(Dispatchers.IO) { prefetchIosThumbnails(device, photos, connector) }
                }
            } catch (e: Exception) {
                log.error("Photo listing failed", e)
                if (device == _selectedDevice.value) _photoList.value = PhotoListState.Error(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Pre-fetch iOS thumbnails in batches through the helper script, convert
     * them with sips and cache them at:
     *   ~/.photophetch/thumbcache/<cacheKey>/<hash>.jpg
     * Videos and photos already cached are skipped. After each batch that
     * produced thumbnails, _thumbnailVersion increments so the grid reloads them.
     */
    internal suspend fun prefetchIosThumbnails(device: DeviceInfo, photos: List<PhonePhoto>, connector: IosConnector) {
        // The cache key has '/' and ':' replaced by '_' so that it forms a single directory name
        // under thumbcache.
        val cacheKey = connector.cacheKey(device)
        val cacheRoot = Paths.get(System.getProperty("user.home"), ".photophetch", "thumbcache")
        val cacheDir = cacheRoot.resolve(cacheKey.replace("/", "_").replace(":", "_"))
        if (!cacheDir.toFile().exists()) cacheDir.toFile().mkdirs()
        // Downloaded originals land in a temp folder shared by all devices and are deleted after
        // conversion.
        val tmpDir = Paths.get(System.getProperty("java.io.tmpdir"), "photophetch-thumbs")
        if (!tmpDir.toFile().exists()) tmpDir.toFile().mkdirs()
        val videoExts = setOf("mp4", "mov", "3gp", "avi", "mkv", "m4v", "webm")
        // The newest photos are sorted first so their thumbnails arrive in the earliest batches.
        val toFetch = photos
            .sortedByDescending { it.dateTaken }
            .filter {
                val ext = it.filename.substringAfterLast(".", "").lowercase()
                if (ext in videoExts) return@filter false
                // The file name is String.hashCode of cacheKey plus devicePath in hex and can be
                // negative, for example -255 gives "-ff". The same formula is repeated when
                // building the JSON and when converting, and all three must match or the files
                // won't be found.
                val hash = (cacheKey + it.devicePath).hashCode().toString(16)
                val cf = cacheDir.resolve("$hash.jpg")
                // A zero-length cache file counts as missing, so a thumbnail whose earlier write
                // failed is fetched again.
                !cf.toFile().exists() || cf.toFile().length() == 0L
            }
        if (toFetch.isEmpty()) {
            log.info("iOS thumbnails: all ${photos.size} already cached")
            return
        }
        log.info("iOS thumbnails: pre-fetching ${toFetch.size} / ${photos.size} (${photos.size - toFetch.size} already cached)")
        var done = 0
        // Fetch in batches: one helper invocation per batchSize files.
        val batchSize = 30
        // With 65 photos to fetch, the batches hold 30, 30 and 5, and the log below works out (65
        // + 29) / 30 = 3 batches.
        toFetch.chunked(batchSize).forEachIndexed { batchIdx, batch ->
        // All device/destination pairs go to the helper as a single JSON-array argument.
        val pairsJson = batch.joinToString(",", transform = {
            val ext = it.filename.substringAfterLast(".", "").lowercase()
            val hash = (cacheKey + it.devicePath).hashCode().toString(16)
            val tmpFile = tmpDir.resolve("$hash.$ext")
            val devEsc = it.devicePath.replace("\\", "\\\\").replace("\"", "\\\"")
            val tmpEsc = tmpFile.toString().replace("\\", "\\\\").replace("\"", "\\\"")
            """{"devicePath":"$devEsc","destPath":"$tmpEsc","filename":"${ext}"}"""
        }).let { "[$it]" }
        // An exception here is logged and the loop moves on to the next batch, so one bad batch
        // doesn't stop the whole prefetch.
        try {
            // The --udid argument is left out when the device has no udid, because listOfNotNull
            // drops the null.
            val proc = ProcessBuilder(listOfNotNull(connector.pythonBin, connector.helperScript, device.udid?.let { "--udid=$it" }, "batch-thumbs", pairsJson))
                .redirectErrorStream(true).start()
            // stderr joins stdout, which is read to the end before waitFor so the helper can't
            // stall on a full output pipe.
            proc.inputStream.readBytes()
            // The exit code is not checked. Success is judged per file by whether a non-empty temp
            // file exists.
            proc.waitFor()
            // sips resize each file (HEIC-native or other)
            var batchDone = 0
            for (it in batch) {
                val ext = it.filename.substringAfterLast(".", "").lowercase()
                val hash = (cacheKey + it.devicePath).hashCode().toString(16)
                val tmpFile = tmpDir.resolve("$hash.$ext")
                val cacheFile = cacheDir.resolve("$hash.jpg")
                // A photo is converted only if the helper produced a non-empty temp file and the
                // cache still lacks a usable thumbnail.
                if (tmpFile.toFile().exists() && tmpFile.toFile().length() > 0 && (!cacheFile.toFile().exists() || cacheFile.toFile().length() == 0L)) {
                    val sipsOk = if (ext in setOf("heic", "heif")) {
                        // sips scales the image to a width of 240 and writes it out in JPEG
                        // format.
                        val conv = ProcessBuilder("sips", "--resampleWidth", "240",
                            "--setProperty", "format", "jpeg", tmpFile.toString(), "--out", cacheFile.toString())
                            .redirectErrorStream(true).start()
                        conv.inputStream.readBytes()
                        conv.waitFor()
                        cacheFile.toFile().exists() && cacheFile.toFile().length() > 0
                    } else {
                        val conv = ProcessBuilder("sips", "--resampleWidth", "240",
                            "--setProperty", "format", "jpeg", tmpFile.toString(), "--out", cacheFile.toString())
                            .redirectErrorStream(true).start()
                        conv.inputStream.readBytes()
                        conv.waitFor()
                        cacheFile.toFile().exists() && cacheFile.toFile().length() > 0
                    }
                    // The temp file is removed whether or not the conversion worked.
                    tmpFile.toFile().delete()
                    if (sipsOk) batchDone++
                }
            }
            done += batchDone
            // The version goes up once per batch that produced at least one thumbnail, not once
            // per thumbnail.
            if (batchDone > 0) _thumbnailVersion.value++
            log.info("iOS thumbnails: $done / ${toFetch.size} loaded (batch ${batchIdx + 1}/${(toFetch.size + batchSize - 1) / batchSize})")
        } catch (e: Exception) {
            log.warn("iOS thumbnail batch ${batchIdx + 1} failed: ${e.message}")
        }
        }
        log.info("iOS thumbnails: done — $done / ${toFetch.size} loaded successfully")
    }

    /**
     * Every folder change clears the selection, so selected photos always come from the folder
     * being shown.
     */
    fun selectFolder(folderName: String?) {
        _selectedFolder.value = folderName
        _selectedPhotos.value = emptySet()
        refreshVisiblePhotos()
    }

    /**
     * Does nothing while the listing is not Loaded, and visiblePhotos keeps its previous value.
     * Only All Photos goes through ExifFilter. A named folder shows every photo it holds, newest
     * first.
     */
    private fun refreshVisiblePhotos() {
        val loaded = _photoList.value as? PhotoListState.Loaded ?: return
        val folder = _selectedFolder.value
        val visible = if (folder == null) {
            // Virtual "All Photos" — filtered through ExifFilter
            ExifFilter.filter(loaded.all, _config.value.defaultStripLivePhotoMotion)
                .sortedByDescending { it.dateTaken }
        } else {
            loaded.all
                .filter { it.sourceFolder == folder }
                .sortedByDescending { it.dateTaken }
        }
        _visiblePhotos.value = visible
    }

    /**
     * Hidden folders are dropped. Each remaining group has at least one photo, so min and max
     * always have values. Dates are turned into local days in the system time zone.
     */
    private fun buildFolderList(photos: List<PhonePhoto>): List<FolderInfo> {
        val zone = ZoneId.systemDefault()
        return photos
            .groupBy { it.sourceFolder }
            .filterKeys { !ExifFilter.isHiddenFolder(it) }
            .map { (name, folderPhotos) ->
                val dates = folderPhotos.map { it.dateTaken.atZone(zone).toLocalDate() }
                FolderInfo(
                    name = name,
                    photoCount = folderPhotos.size,
                    earliestDate = dates.min(),
                    latestDate = dates.max(),
                    isCameraRoll = ExifFilter.isCameraRollFolder(name)
                )
            }
            .sortedWith(compareByDescending<FolderInfo> { it.isCameraRoll }.thenBy { it.name })
    }

    private val _visiblePhotos = MutableStateFlow<List<PhonePhoto>>(emptyList())
    val visiblePhotos: StateFlow<List<PhonePhoto>> = _visiblePhotos.asStateFlow()

    // Selection
    private val _selectedPhotos = MutableStateFlow<Set<PhonePhoto>>(emptySet())
    val selectedPhotos: StateFlow<Set<PhonePhoto>> = _selectedPhotos.asStateFlow()

    fun togglePhotoSelection(photo: PhonePhoto) {
        // update applies the toggle atomically against the current set.
        _selectedPhotos.update { if (photo in it) it - photo else it + photo }
    }

    fun selectAllVisible() {
        // This replaces the selection, while selectAllInFolder adds to it.
        _selectedPhotos.value = _visiblePhotos.value.toSet()
    }

    fun selectNone() {
        _selectedPhotos.value = emptySet()
    }

    /**
     * Does nothing in All Photos, where the folder is null. It takes the folder's photos from the
     * full listing, not from visiblePhotos.
     */
    fun selectAllInFolder() {
        val loaded = _photoList.value as? PhotoListState.Loaded ?: return
        val folder = _selectedFolder.value ?: return
        val folderPhotos = loaded.all.filter { it.sourceFolder == folder }.toSet()
        _selectedPhotos.update { it + folderPhotos }
    }

    // Import config
    data class ImportConfig(
        val convertHeicToJpeg: Boolean,
        val stripLivePhotoMotion: Boolean,
        val deleteAfterVerify: Boolean,
        val preserveFolderStructure: Boolean,
        val importLivePhotoCompanions: Boolean = false,
        val folderName: String
    )

    /**
     * These starting values stay until prepareImport overwrites the folder name and
     * preserveFolderStructure.
     */
    private val _importConfig = MutableStateFlow(ImportConfig(
        convertHeicToJpeg = true,
        stripLivePhotoMotion = true,
        deleteAfterVerify = false,
        preserveFolderStructure = true,
        folderName = ""
    ))
    val importConfig: StateFlow<ImportConfig> = _importConfig.asStateFlow()

    fun updateImportConfig(update: (ImportConfig) -> ImportConfig) {
        _importConfig.update(update)
    }

    /**
     * Returns without any change when no device is selected. "{date}" becomes today's local date
     * in ISO form, and "{device}" becomes the device label.
     */
    fun prepareImport() {
        val device = _selectedDevice.value ?: return
        val cfg = _config.value
        val now = LocalDate.now()
        val baseName = cfg.folderNameTemplate
            .replace("{date}", now.toString())
            .replace("{device}", StagingPath.deviceLabel(device))
        // Inject a uniqueness suffix now, at prepare-time, so the name shown
        // on the ImportConfig screen matches the folder that actually gets
        // created.
        val folderName = if (cfg.stagingRoot.isNotBlank()) {
            StagingPath.uniqueFolderName(Paths.get(cfg.stagingRoot), baseName)
        } else baseName

        // Photos from multiple source folders can't be flattened into one
        // destination folder — default preserveFolderStructure ON so
        // filename collisions across folders don't clobber each other.
        val sourceFolders = _selectedPhotos.value.map { it.sourceFolder }.distinct()
        // Photos picked from "Camera" and "Screenshots" give two source folders and force this to
        // true. A selection from one folder, or an empty selection, uses the config default.
        val defaultPreserve = if (sourceFolders.size > 1) true else cfg.defaultPreserveFolderStructure

        _importConfig.update { it.copy(folderName = folderName, preserveFolderStructure = defaultPreserve) }
        navigateTo(Screen.IMPORT_CONFIG)
    }

    /**
     * Returns without doing anything when no device is selected or the staging root is blank. The
     * selection and the import settings are copied into the job before launch, so later UI changes
     * don't affect a running import.
     */
    fun startImport() {
        val device = _selectedDevice.value ?: return
        val cfg = _config.value
        val ic = _importConfig.value
        val stagingRoot = cfg.stagingRoot.takeIf { it.isNotBlank() } ?: return

        val job = ImportJob(
            selectedPhotos = _selectedPhotos.value.toList(),
            stagingRoot = Paths.get(stagingRoot),
            folderName = ic.folderName,
            convertHeicToJpeg = ic.convertHeicToJpeg,
            stripLivePhotoMotion = ic.stripLivePhotoMotion,
            deleteAfterVerify = ic.deleteAfterVerify,
            importLivePhotoCompanions = ic.importLivePhotoCompanions,
            preserveFolderStructure = ic.preserveFolderStructure
        )

        // The screen switches to IMPORTING before the copy starts, so progress updates have a
        // screen to show on.
        navigateTo(Screen.IMPORTING)
        scope.launch {
            val connector = connectorFor(device)
            val copier = Copier(connector, device)
            val result = withContext(Dispatchers.IO) {
                // The reporter is given this AppState so the copy can publish progress while it
                // runs on the IO dispatcher.
                copier.run(job, ImportProgressReporter(this@AppState))
            }
            // The result is stored before the navigation, so the VERIFY screen finds it already
            // set.
            _importResult.value = result
            navigateTo(Screen.VERIFY)
        }
    }

    internal val _importProgress = MutableStateFlow<ImportProgress?>(null)
    val importProgress: StateFlow<ImportProgress?> = _importProgress.asStateFlow()

    private val _importResult = MutableStateFlow<ImportResult?>(null)
    val importResult: StateFlow<ImportResult?> = _importResult.asStateFlow()

    fun deleteVerifiedFromDevice() {
        // A result qualifies when it is verified and its exifVerified is not false, so a null EXIF
        // check still passes. With no import result, the set is empty.
        val paths = _importResult.value?.results
            ?.filter { it.verified && it.exifVerified != false }
            ?.map { it.photo.devicePath }
            ?.toSet() ?: emptySet()
        deleteSpecificFromDevice(paths)
    }

    /** Delete only the photos whose devicePaths are in [devicePaths]. */
    fun deleteSpecificFromDevice(devicePaths: Set<String>) {
        // Needs both a selected device and an import result. Only paths that appear in that result
        // are deleted.
        val device = _selectedDevice.value ?: return
        val result = _importResult.value ?: return
        scope.launch(Dispatchers.IO) {
            val connector = connectorFor(device)
            result.results
                .filter { it.photo.devicePath in devicePaths }
                .forEach { r ->
                    try {
                        connector.deletePhoto(device, r.photo)
                        // Remove the Live Photo companion only once the still is gone
                        if (r.photo.isLivePhotoStill && r.photo.companionDevicePath != null) {
                            // The companion is a copy of the still with the companion path and a
                            // filename taken from the last '/' segment. If deleting it fails, a
                            // warning is logged and the still still counts as deleted.
                            val companion = r.photo.copy(devicePath = r.photo.companionDevicePath, filename = r.photo.companionDevicePath.substringAfterLast("/"))
                            try { connector.deletePhoto(device, companion) }
                            catch (e: DeviceException) { log.warn("Companion delete failed for ${r.photo.filename}: ${e.message}") }
                        }
                    } catch (e: DeviceException) {
                        // Each photo is deleted on its own, so a failure is logged and the loop
                        // goes on with the next photo.
                        log.error("Delete failed for ${r.photo.filename}: ${e.message}")
                    }
                }
        }
    }

    // Settings
    fun updateStagingRoot(path: String) {
        // Each settings change writes the whole config through saveConfig straight away.
        _config.update { it.copy(stagingRoot = path) }
        saveConfig()
    }

    fun updateFolderNameTemplate(template: String) {
        _config.update { it.copy(folderNameTemplate = template) }
        saveConfig()
    }

    /** A null path means the tool is taken from the PATH. */
    fun updateToolPaths(adbPath: String?, python3Path: String?) {
        _config.update { it.copy(adbPath = adbPath, python3Path = python3Path) }
        saveConfig()
    }

    fun updateDefaultPreserveFolderStructure(value: Boolean) {
        _config.update { it.copy(defaultPreserveFolderStructure = value) }
        saveConfig()
    }

    fun dismissHeicWarning() {
        _config.update { it.copy(heicWarningDismissed = true) }
        saveConfig()
    }

    /**
     * Saves whatever the current config value is, including changes not made through the update
     * methods.
     */
    fun saveConfig() {
        configStore.save(_config.value)
    }

    // Internal: create appropriate connector for device type.
    // A fresh instance is created on every call.
    internal fun connectorFor(device: DeviceInfo): DeviceConnector = when (device.type) {
        // The tool-path defaults here are the same as in scanForDevices, so scanning and later
        // device work use the same tools.
        DeviceType.ANDROID -> AndroidConnector(_config.value.adbPath ?: "adb")
        DeviceType.IOS -> IosConnector(_config.value.python3Path?.takeIf { it.isNotBlank() })
    }
}
