/*
 * Holds the photo list as exactly one of four states, so a `when` over them can cover every case.
 */
package com.evvonix.photophetch.ui

import com.evvonix.photophetch.model.PhonePhoto

sealed class PhotoListState {
    object Idle : PhotoListState()
    object Loading : PhotoListState()
    data class Loaded(val all: List<PhonePhoto>, val folders: List<FolderInfo>) : PhotoListState()
    data class Error(val message: String) : PhotoListState()
}
