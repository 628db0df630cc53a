/*
 * Shows the outcome of the last import, lets the user sort its rows by check result, mark files
 * and ask the phone to delete them. filterOf assigns each row its class, and that class drives
 * both the chip counts and the visible list. The per-result state (soft removals, delete marks,
 * filter and sent message) is keyed on the result, so a new import resets it. The preview and
 * confirm dialogs are not keyed on the result. A delete runs only through the confirm dialog: a
 * button stores a message and an action in confirm, and the dialog's Delete button clears confirm
 * and then runs the action.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvonix.photophetch.model.CopyResult

/**
 * FAILED fails successCount's test; UNVERIFIED passed it but its EXIF names no camera, so
 * deleteVerifiedFromDevice leaves it on the phone; OK is the rest.
 */
private fun filterOf(result: CopyResult): VerifyFilter = when {
    // This case is checked first, so a row that failed the copy check counts as FAILED even when
    // its EXIF check also came back false.
    !result.verified || result.error != null -> VerifyFilter.FAILED
    // Only an explicit false lands here; a null exifVerified counts as OK.
    result.exifVerified == false -> VerifyFilter.UNVERIFIED
    else -> VerifyFilter.OK
}

@Composable
fun VerifyScreen(state: AppState) {
    val importResult by state.importResult.collectAsState()
    val importConfig = state.importConfig.collectAsState()
    // With no import result the screen draws nothing, and none of the state below is remembered
    // until a result exists.
    val result = importResult ?: return

    // Holds the keys of rows the user has hidden. Restore all empties it, and while it holds
    // anything, Delete all verified stays disabled.
    val softRemoved = remember(result) { mutableStateOf(emptySet<String>()) }
    // Exactly what deleteVerifiedFromDevice deletes; the delete marks start as this set.
    val verifiedPaths = remember(result) {
        result.results.filter { it.verified && it.exifVerified != false }.map(DevicePathSelector).toSet()
    }
    // Every verified path starts marked, so Delete N from phone matches Delete all verified until
    // the marks change.
    val toDelete = remember(result) { mutableStateOf(verifiedPaths) }
    // This is not keyed on the result, so an open preview survives a new import result.
    val previewResult = remember { mutableStateOf<CopyResult?>(null) }
    var filter by remember(result) { mutableStateOf(VerifyFilter.ALL) }
    // Holds a pending confirmation: the message to show and the delete to run if the user agrees.
    // Null means no dialog is shown.
    var confirm by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // Set once a delete is sent. It disables both delete buttons for this result and is shown
    // beside Done.
    var deleteSent by remember(result) { mutableStateOf<String?>(null) }

    // For example, with the filter on UNVERIFIED, only rows that passed the copy check but whose
    // exifVerified is false stay in the list.
    val items: List<Any?> = result.results.filter { filter == VerifyFilter.ALL || filterOf(it) == filter }
    val itemContent = ItemContent(items, softRemoved, importConfig, toDelete, previewResult)

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp)) {
            Text("Verify", style = MaterialTheme.typography.headlineSmall)
            Text("${result.successCount} verified, ${result.failureCount} failed", fontWeight = FontWeight.SemiBold)
            Text(
                "Copied to ${result.job.stagingRoot.resolve(result.job.folderName)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ALL chip counts every row, and each other chip counts the rows whose filterOf
            // matches it.
            VerifyFilter.entries.forEach { f ->
                val count = if (f == VerifyFilter.ALL) result.results.size else result.results.count { filterOf(it) == f }
                FilterChip(selected = filter == f, onClick = { filter = f }, label = { Text("${f.name} ($count)") })
            }
            if (softRemoved.value.isNotEmpty()) {
                TextButton(onClick = ClearSoftRemoved(softRemoved)) { Text("Restore all") }
            }
        }
        HorizontalDivider()

        LazyColumn(Modifier.weight(1f)) {
            items(
                count = items.size,
                key = ItemKeyAt({ DevicePathSelector(it as CopyResult) }, items),
                contentType = ItemContentTypeAt(NullItemMapping, items),
            ) { idx -> with(itemContent) { invoke(idx) } }
        }

        HorizontalDivider()
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (importConfig.value.deleteAfterVerify) {
                val marked = toDelete.value
                val allVerified = verifiedPaths.size
                Button(
                    onClick = {
                        confirm = "Delete ${marked.size} file(s) from the phone? This can't be undone." to {
                            state.deleteSpecificFromDevice(marked)
                            deleteSent = "Deleting ${marked.size} file(s) from the phone."
                        }
                    },
                    enabled = marked.isNotEmpty() && deleteSent == null,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text("Delete ${marked.size} from phone") }
                OutlinedButton(
                    onClick = {
                        confirm = "Delete all $allVerified verified file(s) from the phone? This can't be undone." to {
                            // This call deletes by its own rule rather than by the marks.
                            // allVerified is the size of verifiedPaths, which the comment above
                            // ties to that rule.
                            state.deleteVerifiedFromDevice()
                            deleteSent = "Deleting $allVerified verified file(s) from the phone."
                        }
                    },
                    enabled = allVerified > 0 && deleteSent == null && softRemoved.value.isEmpty(),
                ) { Text("Delete all verified") }
            }
            // Takes the spare width, holding the sent message and pushing Done to the end of the
            // row.
            Box(Modifier.weight(1f)) {
                deleteSent?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            Button(onClick = { state.navigateTo(Screen.CONNECT) }) { Text("Done") }
        }
    }

    // confirm is cleared before action runs, so one press closes the dialog and starts the delete
    // once.
    confirm?.let { (message, action) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text("Delete from phone?") },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { confirm = null; action() }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Cancel") } },
        )
    }
    // The dismiss callback clears previewResult, which closes the dialog.
    previewResult.value?.let { ResultPreviewDialog(it) { previewResult.value = null } }
}
