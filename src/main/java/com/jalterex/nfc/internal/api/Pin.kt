/*
 * Wraps a PIN string in its own type, so it cannot be mixed up with plain strings or a Puk.
 */
package com.jalterex.nfc.internal.api

@JvmInline
value class Pin(val value: String)
