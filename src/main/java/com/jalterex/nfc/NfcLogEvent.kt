/*
 * One structured log record; name, fields, throwable and context default to empty.
 */
package com.jalterex.nfc

data class NfcLogEvent(
    val level: NfcLogLevel,
    val tag: String,
    val message: String,
    val eventName: String? = null,
    val fields: Map<String, Any?> = emptyMap(),
    val throwable: Throwable? = null,
    val context: NfcLogContext = NfcLogContext(),
)
