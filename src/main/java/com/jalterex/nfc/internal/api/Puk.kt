/*
 * Wraps a PUK string in its own type, kept apart from Pin and plain strings.
 */
package com.jalterex.nfc.internal.api

@JvmInline
value class Puk(val value: String)
