/*
 * Carries an optional session id and thread name for a log event.
 */
package com.jalterex.nfc

data class NfcLogContext(
    val sessionId: String? = null,
    val threadName: String? = null,
)
