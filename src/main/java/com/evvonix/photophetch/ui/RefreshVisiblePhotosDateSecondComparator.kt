/*
 * Uses the same newest-first rule, comparing b's dateTaken against a's, so later dates sort
 * earlier.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.model.PhonePhoto

import kotlin.comparisons.compareValues

private class RefreshVisiblePhotosDateSecondComparator : Comparator<PhonePhoto> {
    override fun compare(a: PhonePhoto, b: PhonePhoto): Int = compareValues(b.dateTaken, a.dateTaken)
}
