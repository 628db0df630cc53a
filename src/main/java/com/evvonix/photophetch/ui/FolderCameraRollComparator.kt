/*
 * Sorts folders so camera-roll folders come first, by comparing b's flag before a's.
 */
package com.evvonix.photophetch.ui

import kotlin.comparisons.compareValues

private class FolderCameraRollComparator : Comparator<FolderInfo> {
    override fun compare(a: FolderInfo, b: FolderInfo): Int = compareValues(b.isCameraRoll, a.isCameraRoll)
}
