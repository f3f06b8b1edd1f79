/*
 * Runs one read against a tag session: it connects the session, passes it to the engine with the
 * request and observer, logs the outcome, and always tries to disconnect afterwards. The engine
 * result, success or failure, is returned unchanged; exceptions from connect or from the engine
 * reach the caller after the disconnect step.
 */
package com.jalterex.nfc.internal.android

import com.jalterex.nfc.internal.api.NfcReadRequest
import com.jalterex.nfc.internal.api.NfcReadResult
import com.jalterex.nfc.internal.logging.NfcLog
import com.jalterex.nfc.internal.spi.ApduSession
import com.jalterex.nfc.internal.spi.NfcEngine
import com.jalterex.nfc.internal.spi.NfcObserver
import com.jalterex.nfc.internal.spi.NfcSdk

internal class AndroidNfcSdk(
    private val engine: NfcEngine
) : NfcSdk {

    override fun read(
        session: ApduSession,
        request: NfcReadRequest,
        observer: NfcObserver?
    ): NfcReadResult {
        NfcLog.debugLazy(TAG, "Starting read", "nfc.sdk.read.start") {
            mapOf(
                "authMode" to request.options.authMode,
                "files" to request.options.files.size,
                "timeoutMs" to request.options.timeouts.totalMillis
            )
        }
        // The finally block runs alike on success, on a Failure result and on a thrown exception,
        // so the tag link is released in every case.
        try {
            NfcLog.debug(TAG, "Connecting session", "nfc.sdk.session.connect")
            session.connect()
            NfcLog.debug(TAG, "Session connected, delegating to engine", "nfc.sdk.engine.delegate")
            val res = engine.read(session, request, observer)
            when (res) {
                is NfcReadResult.Success -> NfcLog.debugLazy(TAG, "Read completed successfully", "nfc.sdk.read.success") {
                    mapOf(
                        "protocol" to res.protocol,
                        "files" to res.dataGroups.size,
                        "warnings" to res.warnings.size
                    )
                }
                is NfcReadResult.Failure -> NfcLog.warnLazy(TAG, "Read failed", "nfc.sdk.read.failure") {
                    mapOf("error" to res.error)
                }
            }
            return res
        } finally {
            NfcLog.debug(TAG, "Disconnecting session", "nfc.sdk.session.disconnect")
            // runCatching keeps a disconnect error from replacing the returned result or an
            // exception already in flight; the error is only logged.
            runCatching { session.disconnect() }.onFailure { error ->
                NfcLog.warn(TAG, "Error disconnecting session", error, "nfc.sdk.session.disconnect_failed")
            }.onSuccess {
                NfcLog.debug(TAG, "Session disconnected", "nfc.sdk.session.disconnected")
            }
        }
    }

    companion object {
        private const val TAG = "AndroidNfcSdk"
    }
}
