/*
 * Summary of one folder: photo count, date range, camera-roll flag.
 */
package com.evvonix.photophetch.ui

import java.time.LocalDate

data class FolderInfo(
    val name: String,
    val photoCount: Int,
    val earliestDate: LocalDate,
    val latestDate: LocalDate,
    val isCameraRoll: Boolean
)
