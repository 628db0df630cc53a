/*
 * Shows one phone's photo listing as a folder column beside a dense grid, with a toolbar for
 * selecting, refreshing and importing, a HEIC notice, and a large preview dialog. BrowseScreen
 * reads everything from AppState flows and sends selection, navigation and loading back through
 * AppState calls. It keeps only device-scoped helpers: the connector, a pull function, a map of
 * decoded bitmaps, and the photo being previewed. buildGridItems turns the visible photos into
 * folder headers and fixed-width rows, which the LazyColumn draws through
 * DensePhotoGridItemContent. The preview dialog loads its image on the IO dispatcher and caches
 * the bytes on disk beside this device's thumbnails.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evvonix.photophetch.model.PhonePhoto
import com.evvonix.photophetch.util.ExifFilter
import com.evvonix.photophetch.util.ThumbnailCache
import java.nio.file.Path
import java.nio.file.Paths
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BrowseScreen(state: AppState) {
    val device by state.selectedDevice.collectAsState()
    val photoList by state.photoList.collectAsState()
    val selectedFolder by state.selectedFolder.collectAsState()
    val visible by state.visiblePhotos.collectAsState()
    val selected by state.selectedPhotos.collectAsState()
    val config by state.config.collectAsState()
    val thumbnailVersion by state.thumbnailVersion.collectAsState()
    // With no device selected the screen draws nothing, returning before any of the device-keyed
    // state below is created.
    val dev = device ?: return

    // The connector, cache key, pull function and bitmap map are all keyed on the device, so
    // choosing another phone rebuilds them and one phone's decoded thumbnails never show for
    // another.
    val connector = remember(dev) { state.connectorFor(dev) }
    val cacheKey = remember(dev) { connector.cacheKey(dev) }
    // Fixes the device into pullToFile, so grid cells and the preview need only a remote path and
    // a local target; the Boolean is false when the copy failed.
    val pullFn: suspend (String, Path) -> Boolean = remember(dev) { { remote, local -> connector.pullToFile(dev, remote, local) } }
    // Decoded thumbnails by device path; DenseThumb fills it.
    val bitmapCache = remember(dev) { mutableMapOf<String, ImageBitmap?>() }
    // Null means no preview is open: a grid cell sets it and the dialog's dismiss clears it.
    var previewPhoto by remember { mutableStateOf<PhonePhoto?>(null) }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { state.navigateTo(Screen.CONNECT) }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            }
            Column(Modifier.weight(1f)) {
                Text(dev.displayName, style = MaterialTheme.typography.headlineSmall)
                Text("${selected.size} selected", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { state.selectAllVisible() }) { Text("Select all") }
            TextButton(onClick = { state.selectNone() }) { Text("Select none") }
            if (selectedFolder != null) {
                // Offered only while a folder is chosen; the All Photos view has no single folder
                // to select.
                TextButton(onClick = { state.selectAllInFolder() }) { Text("Select folder") }
            }
            // Clears this device's key in ThumbnailCache and empties the in-memory map before
            // reloading, so thumbnails come from the phone again rather than from either cache.
            IconButton(onClick = {
                ThumbnailCache.clearForKey(cacheKey)
                bitmapCache.clear()
                state.loadPhotos(dev)
            }) { Icon(Icons.Default.Refresh, "Refresh") }
            // Disabled on an empty selection, so prepareImport is never started from here with
            // nothing chosen.
            Button(onClick = { state.prepareImport() }, enabled = selected.isNotEmpty()) {
                Text("Import (${selected.size})")
            }
        }
        HorizontalDivider()

        // shootingInHeic reads the photo list collected above, so this follows every listing.
        if (state.shootingInHeic && !config.heicWarningDismissed) {
            Card(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "This phone shoots in HEIC. Turn on \"Convert HEIC → JPEG\" when importing, or set the camera to Most Compatible.",
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { state.dismissHeicWarning() }) { Text("Dismiss") }
                }
            }
        }

        // Any list state other than an error or a loaded listing shows a spinner.
        when (val list = photoList) {
            is PhotoListState.Error -> Text("Could not list photos: ${list.message}", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(32.dp))
            is PhotoListState.Loaded -> Row(Modifier.fillMaxSize()) {
                // The All Photos count is the size of ExifFilter's output for the whole listing
                // under the live-photo setting, not the raw listing size; it is recomputed only
                // when the listing or that setting changes.
                val allCount = remember(list, config.defaultStripLivePhotoMotion) {
                    ExifFilter.filter(list.all, config.defaultStripLivePhotoMotion).size
                }
                LazyColumn(Modifier.width(220.dp).fillMaxHeight()) {
                    item {
                        FolderRow("All Photos", "$allCount camera originals", selectedFolder == null) { state.selectFolder(null) }
                    }
                    items(list.folders) { f ->
                        val dates = if (f.earliestDate == f.latestDate) "${f.earliestDate}" else "${f.earliestDate} – ${f.latestDate}"
                        FolderRow(f.name, "${f.photoCount} · $dates", selectedFolder == f.name) { state.selectFolder(f.name) }
                    }
                }
                VerticalDivider()
                BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                    // One column per full 112 dp: 500 dp gives 4 columns (4.46 rounded down), and
                    // anything narrower than 112 dp still gets 1.
                    val columnCount = (maxWidth / 112.dp).toInt().coerceAtLeast(1)
                    // Regrouped only when the visible photos, the folders or the column count
                    // change, so a resize that keeps the same count does no work.
                    val items = remember(visible, list.folders, columnCount) { buildGridItems(visible, list.folders, columnCount) }
                    val content = DensePhotoGridItemContent(
                        items = items,
                        selectedPhotos = selected,
                        onSelectAllFolder = { photos -> photos.filter { it !in selected }.forEach(state::togglePhotoSelection) },
                        onDeselectAllFolder = { photos -> photos.filter { it in selected }.forEach(state::togglePhotoSelection) },
                        columnCount = columnCount,
                        cacheKey = cacheKey,
                        pullFn = pullFn,
                        thumbnailVersion = thumbnailVersion,
                        bitmapCache = bitmapCache,
                        onPreviewPhoto = { previewPhoto = it },
                        onTogglePhoto = state::togglePhotoSelection,
                    )
                    if (items.isEmpty()) {
                        Text("No photos here.", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(32.dp))
                    }
                    LazyColumn(Modifier.fillMaxSize()) {
                        // contentType keeps headers and photo rows in separate reuse pools, so a
                        // header's composition is never recycled into a photo row.
                        items(
                            count = items.size,
                            key = DensePhotoGridItemKey(items),
                            contentType = { if (items[it].isFolderHeader) GridItemType.FOLDER_HEADER else GridItemType.PHOTO_ROW },
                        ) { idx -> content(this, idx) }
                    }
                }
            }
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
    }

    previewPhoto?.let { PhotoPreviewDialog(it, cacheKey, pullFn) { previewPhoto = null } }
}

/**
 * One entry of the folder column; the selected entry gets the primary container background and
 * semibold title.
 */
@Composable
private fun FolderRow(title: String, detail: String, isSelected: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxWidth()
            .background(if (isSelected) colors.primaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(title, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal, color = if (isSelected) colors.onPrimaryContainer else colors.onSurface)
        Text(detail, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Day without a leading zero, short month name and four-digit year, with the month name in the
 * default locale.
 */
private val dayLabelFormat = DateTimeFormatter.ofPattern("d MMM yyyy")

/**
 * One header per source folder (in the folder list's order: camera roll first), then its photos in
 * rows of [columnCount]; the first photo of each day carries that day as its label.
 */
private fun buildGridItems(photos: List<PhonePhoto>, folders: List<FolderInfo>, columnCount: Int): List<DensePhotoGridItem> {
    val zone = ZoneId.systemDefault()
    val byFolder = photos.groupBy { it.sourceFolder }
    // Folders follow the folder list's order but only if they have visible photos; any source
    // folder missing from that list is appended after them, in the order its first photo appears.
    // Example: folders [Camera, Screenshots] with photos from Screenshots and Downloads gives
    // [Screenshots, Downloads].
    val order = folders.map { it.name }.filter { it in byFolder } + byFolder.keys.filter { name -> folders.none { it.name == name } }
    return order.flatMap { name ->
        val all = byFolder.getValue(name)
        // Days are local dates in the system time zone, kept in the order each day first appears;
        // a day's photos are gathered together even when they were not adjacent in the input.
        val byDay = all.groupBy { it.dateTaken.atZone(zone).toLocalDate() }.toList()
        // For a folder not in the folder list, the header's FolderInfo is built from the photos
        // themselves: their count, the first and last day groups, and no camera-roll flag.
        val folder = folders.firstOrNull { it.name == name }
            ?: FolderInfo(name, all.size, byDay.last().first, byDay.first().first, isCameraRoll = false)
        // Example with 3 columns and photos a, b (one day) and c, d (the next): labels are
        // [a:day1, b:-, c:day2, d:-], giving rows [a, b, c] and [d]. A row can span days, but
        // never folders, since chunking is per folder.
        val labeled = byDay.flatMap { (day, dayPhotos) ->
            dayPhotos.mapIndexed { i, p -> LabeledPhoto(p, if (i == 0) day.format(dayLabelFormat) else null) }
        }
        listOf(DensePhotoGridItem(isFolderHeader = true, folderSection = FolderSection(folder, byDay, all))) +
            labeled.chunked(columnCount).map { DensePhotoGridItem(isFolderHeader = false, photoRow = PhotoRow(it)) }
    }
}

/** The large preview: the photo at up to 800 px, cached beside this device's thumbnails. */
@Composable
private fun PhotoPreviewDialog(photo: PhonePhoto, cacheKey: String, pullFn: suspend (String, Path) -> Boolean, onDismiss: () -> Unit) {
    // Both values are keyed on the photo, so opening another photo starts again from the spinner.
    var loading by remember(photo) { mutableStateOf(true) }
    var image by remember(photo) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(photo) {
        image = withContext(Dispatchers.IO) {
            // The cache folder name swaps / and : for _, so a key such as usb:1-2/3 becomes
            // usb_1-2_3; mkdirs creates it on first use.
            val cacheDir = Paths.get(System.getProperty("user.home"), ".photophetch", "thumbcache", cacheKey.replace("/", "_").replace(":", "_"))
            cacheDir.toFile().mkdirs()
            // The file name is the hexadecimal String.hashCode of cache key plus device path,
            // which begins with a minus sign when the hash is negative.
            val hash = (cacheKey + photo.devicePath).hashCode().toString(16)
            loadPreviewBytes(cacheDir.resolve("preview-$hash.jpg"), photo, pullFn)?.let(::decodeImage)
        }
        // Cleared only after the load finishes, so a null image from then on shows the no-preview
        // text instead of the spinner.
        loading = false
    }
    // Turning off the platform default width lets the card grow to the 800 dp image limit.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(photo.filename, fontWeight = FontWeight.SemiBold)
                val img = image
                when {
                    img != null -> Image(img, photo.filename, Modifier.widthIn(max = 800.dp).heightIn(max = 520.dp), contentScale = ContentScale.Fit)
                    loading -> Box(Modifier.size(320.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    else -> Text("No preview for this file.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Close") }
            }
        }
    }
}
