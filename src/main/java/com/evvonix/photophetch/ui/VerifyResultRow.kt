/*
 * Draws one import result as a row: a thumbnail, the file name, the verification verdict and the
 * EXIF line. The delete and keep controls show only when deletion is on and the copy is verified.
 * The row reports clicks, checkbox toggles and keep/restore through callbacks and keeps no state
 * of its own beyond the decoded thumbnail.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.evvonix.photophetch.model.CopyResult
import com.evvonix.photophetch.model.MediaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One import result: thumbnail of the copy, name, verdict and EXIF line. With deletion on, a
 * verified row can be marked for deletion or kept on the phone; a kept row is dimmed.
 */
@Composable
internal fun VerifyResultRow(
    result: CopyResult,
    willDelete: Boolean,
    pendingDelete: Boolean,
    verified: Boolean,
    softRemoved: Boolean,
    onToggleDelete: () -> Unit,
    onPreview: (CopyResult) -> Unit,
    onToggleSoftRemove: () -> Unit,
) {
    // Keyed on the result, so a recycled row never keeps another file's thumbnail.
    var thumb by remember(result) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(result) {
        // Videos are not read: they would be loaded whole only to fail decoding.
        if (result.photo.mediaType != MediaType.VIDEO) {
            // Reads from the copy's destination path on this computer, not from the phone; a
            // failed read or decode leaves the extension text in place.
            thumb = withContext(Dispatchers.IO) { readThumbnailBytes(result.destinationPath.toString())?.let(::decodeImage) }
        }
    }
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth()
            .then(if (softRemoved) Modifier.graphicsLayer(VerifyResultRowGraphicsBlock) else Modifier)
            .clickable { onPreview(result) }
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Without a thumbnail the box shows the upper-cased extension: IMG_1.heic shows HEIC, and
        // a name without a dot shows "?".
        Box(Modifier.size(48.dp).background(colors.surfaceVariant), contentAlignment = Alignment.Center) {
            thumb?.let { Image(it, result.photo.filename, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                ?: Text(result.photo.filename.substringAfterLast(".", "?").uppercase(), style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
        }
        Column(Modifier.weight(1f)) {
            Text(result.photo.filename)
            Text(
                if (verified) "✓ Verified" else "✗ ${result.error ?: "Not verified"}",
                color = if (verified) colors.primary else colors.error,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                when (result.exifVerified) {
                    true -> "EXIF Make: ${result.exifMake}"
                    false -> "No camera Make in EXIF: may not be this phone's photo"
                    null -> "EXIF not checked"
                },
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The delete checkbox appears only for verified copies while deletion is on, so an
        // unverified file cannot be marked.
        if (willDelete && verified) {
            Checkbox(checked = pendingDelete, onCheckedChange = { onToggleDelete() })
            Text("Delete", style = MaterialTheme.typography.bodySmall)
        }
        // A kept row keeps its Restore button even when deletion is off or the row is not
        // verified, so a keep can always be undone.
        if ((willDelete && verified) || softRemoved) {
            TextButton(onClick = onToggleSoftRemove) { Text(if (softRemoved) "Restore" else "Keep on phone") }
        }
    }
}
