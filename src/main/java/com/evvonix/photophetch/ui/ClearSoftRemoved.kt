/*
 * Invoking it replaces the soft-removed path set with an empty set.
 */
package com.evvonix.photophetch.ui

import androidx.compose.runtime.MutableState

internal class ClearSoftRemoved(
    private val softRemoved: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() { softRemoved.value = emptySet() }
}
