/*
 * Two-value device category, ANDROID or IOS, stored in DeviceInfo's type field.
 */
package com.evvonix.photophetch.model

enum class DeviceType { ANDROID, IOS }
