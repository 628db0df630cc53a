/*
 * Builds the import settings screen from four StateFlows on AppState: import options, app config,
 * selected photos and selected device. Every option change goes back through
 * state.updateImportConfig as a copy of the current ImportConfig, so the screen holds no option
 * state of its own. The Start Import button is enabled only while the staging root validates, the
 * folder name is non-blank and at least one photo is selected. The scrollable options area sits
 * between a fixed header and a fixed footer, and a bottom shadow hints that more options lie
 * below.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvonix.photophetch.util.StagingPath
import java.nio.file.Paths

@Composable
fun ImportScreen(state: AppState) {
    // Each collectAsState subscribes for the life of the composition, so any emission recomposes
    // the screen and recomputes stagingError and canImport from scratch.
    val importConfig by state.importConfig.collectAsState()
    val config by state.config.collectAsState()
    val selected by state.selectedPhotos.collectAsState()
    val device by state.selectedDevice.collectAsState()

    // A blank root is rejected before Paths.get runs, so the validator only ever sees non-blank
    // strings. The validation is not remembered, so it runs again on every recomposition,
    // including each keystroke in the folder field.
    val stagingError =
        if (config.stagingRoot.isBlank()) "Staging directory not configured"
        else StagingPath.validateStagingRoot(Paths.get(config.stagingRoot))
    // All three conditions must hold. For example, a valid root and folder "Trip" with zero
    // selected photos still leaves the button disabled.
    val canImport = stagingError == null && importConfig.folderName.isNotBlank() && selected.isNotEmpty()

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back arrow only switches the screen; it does not touch importConfig.
            IconButton(onClick = { state.navigateTo(Screen.BROWSE) }) {
                Text("←", style = MaterialTheme.typography.headlineSmall)
            }
            Text("Import Configuration", style = MaterialTheme.typography.headlineSmall)
        }
        HorizontalDivider()

        // One scroll state is shared between the verticalScroll modifier below and the shadow
        // calculation, so the shadow follows the real scroll position.
        val scrollState = rememberScrollState()
        // Fades in a bottom shadow while there is still content to scroll to
        val shadowAlpha by remember {
            // derivedStateOf recomputes only when the scroll values change. For example, maxValue
            // 500 and value 460 leave 40 px, giving alpha 0.5. With 80 px or more remaining the
            // alpha is 1, and at the bottom (or when nothing scrolls) it is 0.
            derivedStateOf {
                val remaining = scrollState.maxValue - scrollState.value
                (remaining / 80f).coerceIn(0f, 1f)
            }
        }
        Box(
            Modifier.weight(1f).drawWithContent {
                // The content is drawn first so the gradient paints over the options rather than
                // under them.
                drawContent()
                if (shadowAlpha > 0f) {
                    // The gradient fills the bottom 24 dp, fading from transparent to black at no
                    // more than 10% opacity scaled by shadowAlpha.
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.1f * shadowAlpha)),
                            startY = size.height - 24.dp.toPx(),
                            endY = size.height
                        )
                    )
                }
            }
        ) {
            // Because the surrounding Box takes weight(1f), only this column scrolls while the
            // footer button stays pinned at the bottom.
            Column(
                Modifier.fillMaxSize().verticalScroll(scrollState)
                    .padding(horizontal = 32.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // Summary card
                Card {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("${selected.size} files selected", fontWeight = FontWeight.SemiBold)
                        device?.let { info ->
                            Text("From: ${info.displayName}", style = MaterialTheme.typography.bodySmall)
                        }
                        // Source folders are deduplicated and sorted, and the line appears only
                        // for more than one folder. For example, Camera, Camera, Screenshots shows
                        // "Camera, Screenshots", while all-Camera shows nothing.
                        val folders = selected.map { it.sourceFolder }.distinct().sorted()
                        if (folders.size > 1) {
                            Text(
                                "Folders: ${folders.joinToString(", ")}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }

                HorizontalDivider()

                // Folder destination
                Text("Destination Folder", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The prefix echoes the raw root with a trailing slash, so a blank root shows
                    // just "/" next to the field.
                    Text(
                        "${config.stagingRoot}/",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Each keystroke replaces folderName in the shared config, and the button
                    // re-enables or disables as soon as the name becomes non-blank or blank.
                    OutlinedTextField(
                        value = importConfig.folderName,
                        onValueChange = { state.updateImportConfig { cfg -> cfg.copy(folderName = it) } },
                        modifier = Modifier.weight(1f),
                        label = { Text("Folder Name") },
                        singleLine = true
                    )
                }
                // The text is either the blank-root message or whatever string the validator
                // returned; a null result means the root passed.
                if (stagingError != null) {
                    Text(
                        stagingError,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                HorizontalDivider()

                // Options
                Text("Options", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)

                ToggleRow(
                    label = "Convert HEIC → JPEG",
                    description = "Recommended for PhotoPhile on Linux. Uses macOS sips (built-in).",
                    checked = importConfig.convertHeicToJpeg,
                    onCheckedChange = { state.updateImportConfig { cfg -> cfg.copy(convertHeicToJpeg = it) } }
                )
                ToggleRow(
                    label = "Import Live Photo motion clips (.MOV)",
                    description = "Include the .MOV companion alongside each Live Photo still. Paired by filename match. Default off.",
                    checked = importConfig.importLivePhotoCompanions,
                    onCheckedChange = { state.updateImportConfig { cfg -> cfg.copy(importLivePhotoCompanions = it) } }
                )
                // Unlike the other toggles, this one also stores the value as the default, so it
                // outlives the current import's config.
                ToggleRow(
                    label = "Preserve folder structure",
                    description = "Files go into subfolders matching their source (Camera/, Screenshots/, etc.).",
                    checked = importConfig.preserveFolderStructure,
                    onCheckedChange = {
                        state.updateImportConfig { cfg -> cfg.copy(preserveFolderStructure = it) }
                        state.updateDefaultPreserveFolderStructure(it)
                    }
                )
                ToggleRow(
                    label = "Delete from phone after verification",
                    description = "Only deletes files that passed SHA-256 check. You'll confirm on the next screen.",
                    checked = importConfig.deleteAfterVerify,
                    onCheckedChange = { state.updateImportConfig { cfg -> cfg.copy(deleteAfterVerify = it) } }
                )

                Spacer(Modifier.height(8.dp))
            }
        }

        HorizontalDivider()
        Box(Modifier.padding(horizontal = 32.dp, vertical = 16.dp)) {
            Button(
                onClick = { state.startImport() },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = canImport
            ) {
                // The count comes from the same selected list used in canImport, so it reads 0
                // files exactly when the button is disabled for lack of selection.
                Text("Start Import (${selected.size} files)", style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * Label and description take all width left over after the switch, and the end padding keeps long
 * text off it. The switch is fully controlled: it shows `checked` and changes only when the caller
 * updates the state that feeds it.
 */
@Composable
private fun ToggleRow(label: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(Modifier.weight(1f).padding(end = 8.dp)) {
            Text(label)
            Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
