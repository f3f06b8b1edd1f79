/*
 * Extends NfcLogger with a method that takes a structured NfcLogEvent.
 */
package com.jalterex.nfc

interface NfcEventLogger : NfcLogger {
    fun event(event: NfcLogEvent)
}
