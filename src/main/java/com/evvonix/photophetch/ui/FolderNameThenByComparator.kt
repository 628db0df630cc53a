/*
 * Compares folders with the wrapped comparator first and falls back to name order only when it
 * reports a tie.
 */
package com.evvonix.photophetch.ui

import kotlin.comparisons.compareValues

private class FolderNameThenByComparator(
    private val thenByComparator: Comparator<FolderInfo>,
) : Comparator<FolderInfo> {
    override fun compare(a: FolderInfo, b: FolderInfo): Int {
        val primary = thenByComparator.compare(a, b)
        return if (primary != 0) primary else compareValues(a.name, b.name)
    }
}
