/*
 * Renders the lazy-list entry at a given index, choosing between a folder header and a row of
 * photo thumbnails. For a header, it counts how many of the section's photos are in the selected
 * set and points the select-all and deselect-all callbacks at the whole section. For a row, it
 * gives each thumbnail equal width and fills any missing columns with blank cells.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

import com.evvonix.photophetch.model.PhonePhoto

import java.nio.file.Path

/**
 * Renders one row of the folder-grouped LazyColumn: either a folder-selection header
 * or a row of up to columnCount photo thumbnails.
 */
internal class DensePhotoGridItemContent(
    private val items: List<DensePhotoGridItem>,
    private val selectedPhotos: Set<PhonePhoto>,
    private val onSelectAllFolder: (List<PhonePhoto>) -> Unit,
    private val onDeselectAllFolder: (List<PhonePhoto>) -> Unit,
    private val columnCount: Int,
    private val cacheKey: String?,
    private val pullFn: suspend (String, Path) -> Boolean,
    private val thumbnailVersion: Int,
    private val bitmapCache: Map<String, ImageBitmap?>,
    private val onPreviewPhoto: (PhonePhoto) -> Unit,
    private val onTogglePhoto: (PhonePhoto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be a valid index into items, or this lookup throws.
        val item = items[idx]
        if (item.isFolderHeader) {
            // A header entry must carry folderSection, or the non-null assertion throws.
            val section = item.folderSection!!
            // With 12 photos and 5 selected, selectedCount is 5 and allSelected is false. An empty
            // section gives 0 == 0, so allSelected is true.
            val selectedCount = section.allPhotos.count { it in selectedPhotos }
            FolderDividerHeader(
                name = section.folder.name,
                displayedCount = section.allPhotos.size,
                selectedCount = selectedCount,
                allSelected = selectedCount == section.allPhotos.size,
                onSelectAll = { onSelectAllFolder(section.allPhotos) },
                onDeselectAll = { onDeselectAllFolder(section.allPhotos) },
            )
        } else {
            // A non-header entry must carry photoRow, or the non-null assertion throws.
            val row = item.photoRow!!
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Each thumbnail has weight 1f, so with columnCount 4 every cell takes a quarter
                // of the row's width.
                row.photos.forEach { labeled ->
                    DenseThumb(
                        photo = labeled.photo,
                        isSelected = labeled.photo in selectedPhotos,
                        cacheKey = cacheKey,
                        pullFn = pullFn,
                        thumbnailVersion = thumbnailVersion,
                        bitmapCache = bitmapCache,
                        onToggle = { onTogglePhoto(labeled.photo) },
                        onPreview = onPreviewPhoto,
                        dateLabel = labeled.dateLabel,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Empty cells keep a short last row aligned with the full columns.
                repeat(columnCount - row.photos.size) {
                    // With columnCount 4 and 3 photos, one blank cell is added. aspectRatio(1f)
                    // makes the blank cell square, matching a full cell's height.
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .padding(top = 16.dp),
                    )
                }
            }
            // Adds a 2dp gap below each photo row, the same as the horizontal spacing between
            // thumbnails.
            Spacer(Modifier.height(2.dp))
        }
    }
}
