/*
 * A shared no-argument callback that does nothing when called.
 */
package com.evvonix.photophetch.ui

private val EmptyCallback: () -> Unit = {}
