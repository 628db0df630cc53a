/*
 * An item mapping that ignores its argument and always returns null.
 */
package com.evvonix.photophetch.ui

internal val NullItemMapping: (Any?) -> Any? = { null }
