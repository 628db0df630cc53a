package com.evvonix.photophetch.device

import com.evvonix.photophetch.model.DeviceInfo
import com.evvonix.photophetch.model.PhonePhoto
import java.nio.file.Path

/**
 * One kind of phone connection (Android through adb, iPhone through the bundled helper).
 */
interface DeviceConnector {
    suspend fun detectDevices(): List<DeviceInfo>

    suspend fun listPhotos(device: DeviceInfo): List<PhonePhoto>

    /** Copies [photo] into [destinationDir] under its own file name and returns the copy. */
    suspend fun pullPhoto(device: DeviceInfo, photo: PhonePhoto, destinationDir: Path): Path

    /** Copies the file at [devicePath] to [destinationPath]; false when it could not. */
    suspend fun pullToFile(device: DeviceInfo, devicePath: String, destinationPath: Path): Boolean

    /** Names this device's folder in the thumbnail cache. */
    fun cacheKey(device: DeviceInfo): String

    suspend fun deletePhoto(device: DeviceInfo, photo: PhonePhoto)

    /** SHA-256 of the file on the phone, or null when the connection can't tell. */
    suspend fun remoteChecksum(device: DeviceInfo, photo: PhonePhoto): String?
}
