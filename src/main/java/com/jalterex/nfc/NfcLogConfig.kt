/*
 * Groups logging switches; defaults log from DEBUG, use SAFE redaction, include APDUs and session
 * ids, and omit thread names.
 */
package com.jalterex.nfc

data class NfcLogConfig(
    val enabled: Boolean = true,
    val minLevel: NfcLogLevel = NfcLogLevel.DEBUG,
    val redactionMode: NfcLogRedactionMode = NfcLogRedactionMode.SAFE,
    val apduLoggingEnabled: Boolean = true,
    val includeThreadName: Boolean = false,
    val includeSessionId: Boolean = true,
)
