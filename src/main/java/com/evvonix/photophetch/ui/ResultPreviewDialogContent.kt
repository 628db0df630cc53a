/*
 * Draws the body of a preview for one copied photo. It shows the filename, then an EXIF origin
 * line, then an image area, then the size and destination path, then a Done button. Text and
 * colour both come from the same three-way `exifVerified` value. The image area reads the
 * caller-owned `bitmap` state. It shows a spinner until that state holds an image.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvonix.photophetch.model.CopyResult

/**
 * Reading `bitmap.value` during composition subscribes this content to that state, so setting it
 * later swaps the spinner for the image.
 */
@Composable
internal fun ColumnScope.ResultPreviewContent(
    result: CopyResult,
    onDismiss: () -> Unit,
    bitmap: MutableState<ImageBitmap?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = result.photo.filename,
            fontWeight = FontWeight.SemiBold,
        )
        // Each of true, false and null gets its own message. False adds the Make only when it is
        // non-blank, so a null or blank Make gives just "⚠ Origin unknown — may not be your
        // photo".
        val verifiedText = when (result.exifVerified) {
            true -> "✓ Camera original — Make: ${result.exifMake}"
            false -> "⚠ Origin unknown — may not be your photo${
                if (result.exifMake.isNullOrBlank()) "" else " (Make: ${result.exifMake})"
            }"
            null -> "EXIF not checked (install exiftool)"
        }
        // Colours follow the same three cases as the text, so both `when` blocks must change
        // together.
        val verifiedColor: Color = when (result.exifVerified) {
            true -> MaterialTheme.colorScheme.primary
            false -> MaterialTheme.colorScheme.tertiary
            null -> MaterialTheme.colorScheme.onSurfaceVariant
        }
        Text(
            text = verifiedText,
            color = verifiedColor,
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider()
        // The box's width fills the column and its height is fixed by the 4:3 ratio, so the dialog
        // keeps one height whether it shows the spinner or the image.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f),
            contentAlignment = Alignment.Center,
        ) {
            // Show a spinner until the image has been decoded
            bitmap.value?.let { img ->
                Image(
                    bitmap = img,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } ?: CircularProgressIndicator()
        }
        // Integer division rounds down, so 1536 bytes shows as 1 KB and anything under 1024 bytes
        // shows as 0 KB.
        Text(
            text = "${result.photo.sizeBytes / 1024} KB · ${result.destinationPath}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // The button only invokes `onDismiss`; closing the dialog is up to the caller.
        Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
            Text("Done")
        }
    }
}
