/*
 * Shows a settings form for the staging directory, the folder name template and optional adb and
 * python3 paths, and saves them through AppState. Each field edits a local copy taken from
 * state.config, so typing changes nothing in AppState. Save pushes every field through the update
 * methods and then calls saveConfig. The browse button calls pickFolder, which opens a native
 * folder chooser and writes the chosen path back into the local field.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.JFileChooser

@Composable
fun SettingsScreen(state: AppState) {
    val config         by state.config.collectAsState()
    // Each copy is keyed on its config value, so when that value changes (for example after a save
    // or reload) the field resets to it and any unsaved edit in that field is dropped.
    var stagingRoot    by remember(config.stagingRoot)         { mutableStateOf(config.stagingRoot) }
    var folderTemplate by remember(config.folderNameTemplate)  { mutableStateOf(config.folderNameTemplate) }
    // A null tool path shows as an empty string; Save turns a blank field back into null, so an
    // unset path stays unset after saving.
    var adbPath        by remember(config.adbPath)             { mutableStateOf(config.adbPath ?: "") }
    var python3Path    by remember(config.python3Path)         { mutableStateOf(config.python3Path ?: "") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Leaving this way keeps nothing typed here, because only Save writes the fields to
            // AppState.
            IconButton(onClick = { state.navigateTo(Screen.CONNECT) }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            }
            Text("Settings", style = MaterialTheme.typography.headlineSmall)
        }

        // The settings scroll in the leftover height, which keeps the Save button at the bottom.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            HorizontalDivider()

            // Staging directory
            Text("Staging Directory", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = stagingRoot,
                    onValueChange = { stagingRoot = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Path") },
                    placeholder = { Text("/Volumes/...") },
                    singleLine = true,
                )
                // When the chooser is cancelled pickFolder returns null, so let skips the
                // assignment and the typed path stays.
                OutlinedIconButton(
                    onClick = {
                        pickFolder(
                            title = "Select _staging directory",
                            initialDir = stagingRoot.ifBlank { "/Volumes" },
                        )?.let { stagingRoot = it }
                    }
                ) {
                    Icon(Icons.Default.FolderOpen, "Browse")
                }
            }
            Text(
                "This should be the _staging directory on your NAS (must be mounted).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // Folder name template
            Text("Folder Name Template", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // The template is stored exactly as typed; this screen does not check it for tokens.
            OutlinedTextField(
                value = folderTemplate,
                onValueChange = { folderTemplate = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Template") },
                singleLine = true,
            )
            Text(
                "Tokens: {date} = today's date (yyyy-MM-dd), {device} = phone name.\n" +
                "Example: {date}_{device} → 2026-07-28_iPhone15Pro",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            HorizontalDivider()

            // External tools
            Text("External Tools", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(
                "Leave blank to use system PATH (recommended if installed via Homebrew).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Both tool fields have weight 1f, so they split the row's width evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = adbPath,
                    onValueChange = { adbPath = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("adb") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = python3Path,
                    onValueChange = { python3Path = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("python3") },
                    singleLine = true,
                )
            }
        }

        // The three updates run before saveConfig, so the saved config holds every edit. Only the
        // tool paths are normalised: a field holding only spaces, such as "  ", becomes null. The
        // staging root and template are passed as typed, even when blank.
        Button(
            onClick = {
                state.updateStagingRoot(stagingRoot)
                state.updateFolderNameTemplate(folderTemplate)
                state.updateToolPaths(adbPath.ifBlank { null }, python3Path.ifBlank { null })
                state.saveConfig()
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text("Save") }
    }
}

/**
 * Returns the chosen folder's absolute path, or null when the user cancels.
 */
private fun pickFolder(title: String, initialDir: String): String? {
    // Only macOS's FileDialog picks folders; elsewhere Swing's chooser does.
    if (!System.getProperty("os.name").startsWith("Mac")) {
        val chooser = JFileChooser(initialDir).apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        // showOpenDialog blocks until the dialog closes; only APPROVE_OPTION yields a path, and
        // cancelling or an error gives null.
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.absolutePath else null
    }
    // Makes the macOS file dialog pick directories instead of files
    System.setProperty("apple.awt.fileDialogForDirectories", "true")
    // The finally block sets the property back to "false" even if the dialog throws, so later
    // FileDialogs pick files again.
    return try {
        val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
        d.directory = initialDir
        // Showing a modal LOAD dialog blocks here until the user closes it.
        d.isVisible = true
        // The dialog returns the folder's parent in directory and its name in file, so joining
        // them gives the full path: directory "/Volumes/NAS/" and file "_staging" give
        // "/Volumes/NAS/_staging". Cancelling leaves file null.
        if (d.file != null) File(d.directory, d.file).absolutePath else null
    } finally {
        System.setProperty("apple.awt.fileDialogForDirectories", "false")
    }
}
