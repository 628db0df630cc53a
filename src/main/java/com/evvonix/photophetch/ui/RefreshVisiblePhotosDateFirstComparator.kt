/*
 * Sorts photos newest first because the arguments to compareValues are swapped, so later dateTaken
 * values sort earlier.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.model.PhonePhoto

import kotlin.comparisons.compareValues

private class RefreshVisiblePhotosDateFirstComparator : Comparator<PhonePhoto> {
    override fun compare(a: PhonePhoto, b: PhonePhoto): Int = compareValues(b.dateTaken, a.dateTaken)
}
