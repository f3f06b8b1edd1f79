/*
 * Masks log fields before output. Any field whose key contains a sensitive word gets a fixed
 * marker in place of its value, and byte arrays in the other fields are reduced to their length.
 * NfcLog calls redact on every event it builds.
 */
package com.jalterex.nfc.internal.logging

import com.jalterex.nfc.NfcLogRedactionMode

internal object NfcLogRedactor {
    private val sensitiveKeys =
        listOf(
            "mrz",
            "can",
            "apdu",
            "key",
            "pin",
            "puk",
            "credential",
            "payload",
            "command",
            "response",
            "secret",
            "seed",
            "auth",
        )

    fun redact(
        fields: Map<String, Any?>,
        mode: NfcLogRedactionMode,
    ): Map<String, Any?> {
        // With mode NONE, or with an empty map, the same map instance is returned untouched.
        if (mode == NfcLogRedactionMode.NONE || fields.isEmpty()) return fields

        return fields.mapValues { (key, value) ->
            val normalizedKey = key.lowercase()
            // The match is a case-insensitive substring test, so keys such as "MRZ_line" or
            // "sessionKey" are redacted whatever their value type.
            if (sensitiveKeys.any { normalizedKey.contains(it) }) {
                REDACTED_VALUE
            } else {
                value.redactByteArray()
            }
        }
    }

    /**
     * A non-sensitive byte array becomes a string such as "[REDACTED:8 bytes]"; every other value
     * passes through unchanged.
     */
    private fun Any?.redactByteArray(): Any? {
        return when (this) {
            is ByteArray -> "[REDACTED:${this.size} bytes]"
            else -> this
        }
    }

    private const val REDACTED_VALUE = "[REDACTED]"
}
