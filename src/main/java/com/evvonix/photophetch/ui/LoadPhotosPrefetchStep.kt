/*
 * Hands photos that were already listed to the app state, which prefetches their iOS thumbnails.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.device.DeviceConnector
import com.evvonix.photophetch.device.IosConnector
import com.evvonix.photophetch.model.DeviceInfo
import com.evvonix.photophetch.model.PhonePhoto

private class LoadPhotosPrefetchStep(
    private val state: AppState,
    private val device: DeviceInfo,
    private val raw: List<PhonePhoto>,
    private val connector: DeviceConnector,
) {
    suspend operator fun invoke() {
        // The cast throws ClassCastException unless the connector is an IosConnector, so only iOS
        // devices can use this step.
        state.prefetchIosThumbnails(device, raw, connector as IosConnector)
    }
}
