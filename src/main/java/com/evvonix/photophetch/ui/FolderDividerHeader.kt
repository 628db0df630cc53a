/*
 * Draws the header that opens each folder section of the dense grid. The caller supplies the
 * counts and the allSelected flag and carries out the two callbacks; the header keeps no state of
 * its own. Only one bulk action is offered at a time.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Heads one folder section of the dense grid: its name, how many of its shown photos are
 * selected, and one button that selects or deselects the whole section.
 */
@Composable
internal fun FolderDividerHeader(
    name: String,
    displayedCount: Int,
    selectedCount: Int,
    allSelected: Boolean,
    onSelectAll: () -> Unit,
    onDeselectAll: () -> Unit,
) {
    // The top padding and divider separate this section from the last photo row of the one before
    // it.
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(
                "  $selectedCount of $displayedCount selected",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // When every shown photo is selected the only action is to clear them; otherwise it is
            // to select the rest.
            if (allSelected) {
                TextButton(onClick = onDeselectAll) { Text("Deselect all") }
            } else {
                TextButton(onClick = onSelectAll) { Text("Select all") }
            }
        }
    }
}
