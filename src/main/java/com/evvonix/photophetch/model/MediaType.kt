/*
 * Classifies a file as a photo, a video or unknown.
 */
package com.evvonix.photophetch.model

enum class MediaType { PHOTO, VIDEO, UNKNOWN }
