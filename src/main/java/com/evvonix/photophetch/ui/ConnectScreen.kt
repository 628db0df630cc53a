/*
 * Lets the user scan for connected phones and pick one. The Scan button calls
 * AppState.scanForDevices, and the deviceScan flow decides what appears below it: a hint, a
 * spinner, an error, or a list of device cards. Clicking a card hands that device to
 * AppState.selectDevice, and the gear button opens Settings. A note above the results names adb or
 * python3 when its availability check fails, so the user knows a path must be set.
 */
package com.evvonix.photophetch.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvonix.photophetch.device.IosConnector
import com.evvonix.photophetch.model.DeviceType
import com.evvonix.photophetch.util.ExternalTools

@Composable
fun ConnectScreen(state: AppState) {
    val scan by state.deviceScan.collectAsState()
    val config by state.config.collectAsState()
    // Checked once per adb setting, so the note follows a path changed in Settings.
    val adbFound = remember(config.adbPath) { ExternalTools.isAvailable(config.adbPath ?: "adb") }
    // Remembered without a key, so the Python check runs once while this screen stays composed; a
    // Python installed meanwhile shows up only after the screen is composed again.
    val pythonFound = remember { IosConnector.isPythonAvailable() }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("PhotoPhetch", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            IconButton(onClick = { state.navigateTo(Screen.SETTINGS) }) {
                Icon(Icons.Default.Settings, "Settings")
            }
        }
        HorizontalDivider()

        // Disabled while a scan runs, so a second scan cannot start on top of the first.
        Button(
            onClick = { state.scanForDevices() },
            enabled = scan !is DeviceScanState.Scanning,
        ) { Text("Scan for devices") }

        // Both checks failing gives "adb and python3 not found: set the path in Settings."; one
        // failing names only that tool, and none failing hides the note.
        val missing = listOfNotNull("adb".takeIf { !adbFound }, "python3".takeIf { !pythonFound })
        if (missing.isNotEmpty()) {
            Text(
                "${missing.joinToString(" and ")} not found: set the path in Settings.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        when (val s = scan) {
            DeviceScanState.Idle -> Text("Connect a phone by USB, unlock it, then press Scan.")
            DeviceScanState.Scanning -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CircularProgressIndicator()
                Text("Scanning…")
            }
            is DeviceScanState.Error -> Text("Scan failed: ${s.message}", color = MaterialTheme.colorScheme.error)
            is DeviceScanState.Found -> if (s.devices.isEmpty()) {
                Text("No device found. Check the cable and that the phone trusts this computer.")
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(s.devices) { device ->
                        Card(Modifier.fillMaxWidth().clickable { state.selectDevice(device) }) {
                            Column(Modifier.padding(16.dp)) {
                                Text(device.displayName, fontWeight = FontWeight.SemiBold)
                                // Any device type other than IOS is labelled Android.
                                Text(
                                    if (device.type == DeviceType.IOS) "iPhone" else "Android",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.weight(1f))
    }
}
