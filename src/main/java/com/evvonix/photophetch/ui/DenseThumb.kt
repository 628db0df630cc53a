package com.evvonix.photophetch.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.evvonix.photophetch.model.PhonePhoto
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One square cell of the dense grid. A click toggles the selection, a double click or the small
 * zoom button opens the preview. Until a thumbnail arrives (and for videos, which get none) the
 * cell is a solid block with the file's extension.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DenseThumb(
    photo: PhonePhoto,
    isSelected: Boolean,
    cacheKey: String?,
    pullFn: suspend (String, Path) -> Boolean,
    thumbnailVersion: Int,
    bitmapCache: Map<String, ImageBitmap?>,
    onToggle: () -> Unit,
    onPreview: (PhonePhoto) -> Unit,
    dateLabel: String?,
    modifier: Modifier = Modifier,
) {
    var bitmap by remember(photo.devicePath) { mutableStateOf(bitmapCache[photo.devicePath]) }
    // A new thumbnailVersion means the prefetch put more files in the cache: try again.
    LaunchedEffect(photo.devicePath, thumbnailVersion) {
        if (bitmap == null && cacheKey != null) {
            bitmap = withContext(Dispatchers.IO) { denseThumbBytes(cacheKey, photo, pullFn)?.let(::decodeImage) }
            // The screen hands in a mutable map: a row scrolled back into view shows at once.
            bitmap?.let { (bitmapCache as? MutableMap<String, ImageBitmap?>)?.put(photo.devicePath, it) }
        }
    }
    val colors = MaterialTheme.colorScheme
    Column(modifier) {
        Text(dateLabel ?: "", style = MaterialTheme.typography.labelSmall, maxLines = 1, modifier = Modifier.height(16.dp))
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f)
                .background(if (isSelected) colors.primaryContainer else colors.surfaceVariant)
                .then(if (isSelected) Modifier.border(3.dp, colors.primary) else Modifier)
                .combinedClickable(onClick = onToggle, onDoubleClick = { onPreview(photo) }),
            contentAlignment = Alignment.Center,
        ) {
            val img = bitmap
            if (img != null) {
                Image(img, photo.filename, Modifier.fillMaxSize().padding(if (isSelected) 3.dp else 0.dp), contentScale = ContentScale.Crop)
            } else {
                Text(photo.filename.substringAfterLast(".", "?").uppercase(), color = colors.onSurfaceVariant)
            }
            if (isSelected) {
                Icon(
                    Icons.Default.CheckCircle, "Selected", tint = colors.primary,
                    modifier = Modifier.align(Alignment.TopStart).padding(4.dp).background(colors.surface, CircleShape),
                )
            }
            IconButton(onClick = { onPreview(photo) }, modifier = Modifier.align(Alignment.BottomEnd).size(28.dp)) {
                Icon(Icons.Default.ZoomIn, "Preview", tint = colors.onSurfaceVariant)
            }
        }
    }
}

/** Decodes JPEG (or any format Skia reads) bytes; null when they are not an image. */
internal fun decodeImage(bytes: ByteArray): ImageBitmap? =
    try { org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap() } catch (_: Exception) { null }
