/*
 * Plain value holder for a device, where every field after displayName and type may be null and
 * defaults to null.
 */
package com.evvonix.photophetch.model

data class DeviceInfo(
    val displayName: String,
    val type: DeviceType,
    val adbSerial: String? = null,
    val udid: String? = null,
    val osVersion: String? = null,
    val availableStorageBytes: Long? = null,
)
