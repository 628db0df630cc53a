package com.evvonix.photophetch.ui

/** One entry of the folder-grouped lazy list: either a folder header or a row of photos. */
internal data class DensePhotoGridItem(
    val isFolderHeader: Boolean,
    val folderSection: FolderSection? = null,
    val photoRow: PhotoRow? = null,
)
