/*
 * Opens one import result's copied file in a dialog. The bytes are read and decoded on the IO
 * dispatcher, and the layout is left to ResultPreviewContent.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evvonix.photophetch.model.CopyResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The copied file of one import result, large, with its EXIF verdict. */
@Composable
internal fun ResultPreviewDialog(result: CopyResult, onDismiss: () -> Unit) {
    // Passed down as a State object rather than a value, so the content redraws when decoding
    // finishes; keyed on the result so another result starts empty.
    val bitmap = remember(result) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(result) {
        // Stays null when readResultBytes returns nothing or the bytes are not an image.
        bitmap.value = withContext(Dispatchers.IO) { readResultBytes(result)?.let(::decodeImage) }
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(Modifier.widthIn(max = 640.dp)) {
            Column { ResultPreviewContent(result, onDismiss, bitmap) }
        }
    }
}
