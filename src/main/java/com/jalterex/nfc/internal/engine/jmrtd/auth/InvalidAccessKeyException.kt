package com.jalterex.nfc.internal.engine.jmrtd.auth

/**
 * Exception thrown when a provided credential cannot be interpreted as a JMRTD access key.
 */
internal class InvalidAccessKeyException(message: String) : RuntimeException(message)
