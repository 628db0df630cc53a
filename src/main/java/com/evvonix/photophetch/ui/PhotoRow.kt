package com.evvonix.photophetch.ui

/**
 * A row of labeled photos in the dense grid.
 */
data class PhotoRow(val photos: List<LabeledPhoto>)
