package com.jalterex.nfc.internal.spi

import java.io.IOException

/**
 * Thrown when a running operation loses the tag (e.g., moved out of field).
 */
class TagLostException(message: String? = null, cause: Throwable? = null) : IOException(message, cause)
