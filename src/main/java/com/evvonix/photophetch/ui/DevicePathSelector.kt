/*
 * Maps a copy result to its photo's device path, as a stateless singleton.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.model.CopyResult

internal object DevicePathSelector : Function1<CopyResult, String> {
    override fun invoke(result: CopyResult) = result.photo.devicePath
}
