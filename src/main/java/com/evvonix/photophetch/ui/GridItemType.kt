/*
 * Distinguishes grid entries: folder headers versus rows of photos.
 */
package com.evvonix.photophetch.ui

enum class GridItemType { FOLDER_HEADER, PHOTO_ROW }
