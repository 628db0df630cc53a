/*
 * Turns a per-item key function into a lookup by index over the list.
 */
package com.evvonix.photophetch.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
