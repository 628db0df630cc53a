package com.evvonix.photophetch.ui

import com.evvonix.photophetch.model.PhonePhoto

/**
 * One time-axis entry: a photo plus an optional date label.
 */
data class LabeledPhoto(val photo: PhonePhoto, val dateLabel: String?)
