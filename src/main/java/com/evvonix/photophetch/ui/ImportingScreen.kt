/*
 * Shows import progress from the importProgress flow. It shows an indeterminate bar until a total
 * is known, then a counter, a determinate bar and the current file name.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ImportingScreen(state: AppState) {
    val progress by state.importProgress.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val p = progress
        // A null progress or a zero total both mean "not started"; the zero check also keeps the
        // bar's division below from dividing by zero.
        if (p == null || p.total == 0) {
            Text("Preparing import…", style = MaterialTheme.typography.titleMedium)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            // completed counts the files already done, so the one being copied is the next.
            Text(
                "Importing ${(p.completed + 1).coerceAtMost(p.total)} of ${p.total}",
                style = MaterialTheme.typography.titleMedium,
            )
            // With 3 of 10 done, the bar shows 0.3 while the title reads "Importing 4 of 10"; at
            // 10 of 10 the title stays at 10 thanks to the cap.
            LinearProgressIndicator(progress = { p.completed.toFloat() / p.total }, modifier = Modifier.fillMaxWidth())
            Text(p.currentFile, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
