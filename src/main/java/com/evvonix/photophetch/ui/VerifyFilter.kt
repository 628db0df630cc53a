/*
 * Offers four filter choices and is visible only inside this module because the enum is internal.
 */
package com.evvonix.photophetch.ui

internal enum class VerifyFilter { ALL, OK, UNVERIFIED, FAILED }
