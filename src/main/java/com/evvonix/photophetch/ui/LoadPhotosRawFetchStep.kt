/*
 * Suspends on the connector to list one device's photos and returns that list without sorting or
 * filtering it.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.device.DeviceConnector
import com.evvonix.photophetch.model.DeviceInfo
import com.evvonix.photophetch.model.PhonePhoto

private class LoadPhotosRawFetchStep(
    private val connector: DeviceConnector,
    private val device: DeviceInfo,
) {
    suspend operator fun invoke(): List<PhonePhoto> = connector.listPhotos(device)
}
