package com.evvonix.photophetch.ui

/**
 * Maps every item to null, whatever the input.
 */
private val NullItemMapping: (Any?) -> Any? = { null }
