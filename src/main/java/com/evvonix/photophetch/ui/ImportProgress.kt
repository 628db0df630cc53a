/*
 * Import status snapshot: count done, total count, current file name.
 */
package com.evvonix.photophetch.ui

data class ImportProgress(val completed: Int, val total: Int, val currentFile: String)
