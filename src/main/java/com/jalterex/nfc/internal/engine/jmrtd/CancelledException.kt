package com.jalterex.nfc.internal.engine.jmrtd

/**
 * Thrown when a read operation is cancelled.
 */
class CancelledException(message: String) : RuntimeException(message)
