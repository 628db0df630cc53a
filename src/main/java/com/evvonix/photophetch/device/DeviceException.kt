package com.evvonix.photophetch.device

/** A phone could not be reached or refused an operation. */
class DeviceException(message: String) : Exception(message)
