/*
 * Models a device scan's states: idle, scanning, devices found, or failed with a message.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.model.DeviceInfo

sealed class DeviceScanState {
    object Idle : DeviceScanState()
    object Scanning : DeviceScanState()
    data class Found(val devices: List<DeviceInfo>) : DeviceScanState()
    data class Error(val message: String) : DeviceScanState()
}
