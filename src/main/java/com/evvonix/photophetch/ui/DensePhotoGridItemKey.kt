package com.evvonix.photophetch.ui

/**
 * Stable item key: folder headers use "hdr-{folder name}", photo rows use
 * "row-{device path of the row's first photo}".
 */
internal class DensePhotoGridItemKey(
    private val items: List<DensePhotoGridItem>,
) : (Int) -> Any {
    /**
     * Headers must carry a folderSection and rows a non-empty photoRow; otherwise `!!` or first()
     * throws.
     */
    override fun invoke(idx: Int): Any {
        val item = items[idx]
        return if (item.isFolderHeader) {
            "hdr-${item.folderSection!!.folder.name}"
        } else {
            "row-${item.photoRow!!.photos.first().photo.devicePath}"
        }
    }
}
