package com.evvonix.photophetch.ui

import com.evvonix.photophetch.model.PhonePhoto

import java.time.LocalDate

/** One folder with its photos, both grouped by day and as a flat list. */
data class FolderSection(
    val folder: FolderInfo,
    /** Photos grouped by date. */
    val byDay: List<Pair<LocalDate, List<PhonePhoto>>>,
    val allPhotos: List<PhonePhoto>  // flat list of all photos in the folder
)
