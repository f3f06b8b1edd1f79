/*
 * Receives the SDK's log lines as plain text, one method a level; WARN and ERROR also carry the
 * throwable, if any.
 */
package com.jalterex.nfc

interface NfcLogger {
    fun debug(tag: String, message: String)
    fun info(tag: String, message: String)
    fun warn(tag: String, message: String, throwable: Throwable?)
    fun error(tag: String, message: String, throwable: Throwable?)
}
