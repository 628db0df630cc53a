/*
 * Builds one Android and one iOS connector from the current config, then detects devices on each
 * in turn and returns the combined list, Android first.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.device.AndroidConnector
import com.evvonix.photophetch.device.IosConnector
import com.evvonix.photophetch.model.DeviceInfo

private class ScanDevicesStep(
    private val state: AppState,
) {
    suspend operator fun invoke(): List<DeviceInfo> {
        val adbPath = state._config.value.adbPath ?: "adb"
        // A blank python3 path becomes null, the same as unset, while adbPath falls back to "adb"
        // only when null, not when blank.
        val python3Path = state._config.value.python3Path?.ifBlank { null }
        val android = AndroidConnector(adbPath)
        val ios = IosConnector(python3Path)
        
        val androidDevices = android.detectDevices()
        val iosDevices = ios.detectDevices()
        
        return androidDevices + iosDevices
    }
}
