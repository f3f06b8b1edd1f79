/*
 * Wraps an Android IsoDep tag connection as an ApduSession. The IsoDep timeout is set at
 * construction and again before each connection sequence, clamped to a positive Int. connect opens
 * the link only when it is closed, retries plain I/O failures after short sleeps, and turns every
 * final failure into the SPI TagLostException. After connecting, apduTransport hands the same
 * IsoDep, the read timeouts and the cancellation token to IsoDepApduTransport, and disconnect
 * closes the link when it is open.
 */
package com.jalterex.nfc.internal.android

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import com.jalterex.nfc.internal.api.ReadOptions
import com.jalterex.nfc.internal.logging.NfcLog
import com.jalterex.nfc.internal.spi.ApduSession
import com.jalterex.nfc.internal.spi.ApduTransport
import java.io.IOException

private const val TAG = "AndroidIsoDepSession"

private const val HEX_CHARS = "0123456789ABCDEF"

internal class AndroidIsoDepSession(
    tag: Tag,
    private val connectTimeoutMillis: Long
) : ApduSession {

    private val isoDep: IsoDep = IsoDep.get(tag)

    init {
        // For example, a timeout of 0 or a negative value becomes 1 ms, and 5,000,000,000 becomes
        // Int.MAX_VALUE.
        isoDep.timeout = connectTimeoutMillis.toIsoDepTimeoutMillis()
    }

    override fun connect() {
        if (!isoDep.isConnected) {
            connectWithRetry()
        }
    }

    private fun connectWithRetry() {
        // Reset at the start of every connection sequence, so the value from init is restored if
        // anything changed it since.
        isoDep.timeout = connectTimeoutMillis.toIsoDepTimeoutMillis()
        val maxRetries = 3
        val backoffDelays = listOf(100L, 200L, 400L)

        NfcLog.debug(TAG, "Connecting IsoDep", "nfc.isodep.connect")

        var lastException: Exception? = null
        // Trace: an IOException on attempt 0 sleeps 100 ms, one on attempt 1 sleeps 200 ms, and
        // one on attempt 2 falls through without sleeping to the final throw, giving at most three
        // connects and 300 ms of waiting.
        for (attempt in 0 until maxRetries) {
            try {
                isoDep.connect()
                NfcLog.debugLazy(
                    TAG,
                    "IsoDep connected successfully, isoDep maxTransceiveLength: ${isoDep.maxTransceiveLength}, isExtendedLengthApduSupported: ${isoDep.isExtendedLengthApduSupported}",
                    "nfc.isodep.connect.success"
                ) {
                    mapOf("retries" to attempt)
                }
                return
            } catch (e: TagLostException) {
                NfcLog.errorLazy(TAG, "Tag lost during connect", "nfc.isodep.connect.tag_lost", e) {
                    mapOf("attempt" to attempt + 1)
                }
                throw com.jalterex.nfc.internal.spi.TagLostException(
                    message = "NFC tag lost: tag moved out of range or NFC field lost",
                    cause = e
                )
            } catch (e: IOException) {
                lastException = e
                if (attempt < maxRetries - 1) {
                    val delay = backoffDelays[attempt]
                    NfcLog.warnLazy(TAG, "Connection failed, retrying", "nfc.isodep.connect.retry", e) {
                        mapOf(
                            "attempt" to attempt + 1,
                            "maxRetries" to maxRetries,
                            "delayMs" to delay
                        )
                    }
                    try {
                        Thread.sleep(delay)
                    } catch (ie: InterruptedException) {
                        throw com.jalterex.nfc.internal.spi.TagLostException(
                            message = "NFC connection interrupted",
                            cause = ie
                        )
                    }
                }
            }
        }

        NfcLog.errorLazy(TAG, "Connection failed after retries", "nfc.isodep.connect.failure", lastException) {
            mapOf("maxRetries" to maxRetries)
        }
        // lastException here holds the IOException from the third attempt.
        throw com.jalterex.nfc.internal.spi.TagLostException(
            message = "NFC connection failed after $maxRetries attempts",
            cause = lastException
        )
    }

    override fun disconnect() {
        // Closing is skipped when not connected, so calling disconnect twice, or before connect,
        // does nothing.
        if (isoDep.isConnected) {
            NfcLog.debug(TAG, "Disconnecting IsoDep", "nfc.isodep.disconnect")
            isoDep.close()
            NfcLog.debug(TAG, "IsoDep disconnected", "nfc.isodep.disconnected")
        }
    }

    override fun apduTransport(options: ReadOptions): ApduTransport {
        NfcLog.debugLazy(TAG, "Creating APDU transport", "nfc.apdu.transport.create") {
            mapOf("transceiveTimeoutMs" to options.timeouts.transceiveMillis)
        }
        return IsoDepApduTransport(isoDep, options.timeouts, options.cancellationToken)
    }
}

/**
 * Each byte becomes two uppercase hex digits, high nibble first; for example, 0x0A,0xFF gives
 * "0AFF", and an empty array gives an empty string.
 */
internal fun ByteArray.toHex(): String {
    if (isEmpty()) return ""
    val chars = CharArray(size * 2)
    var i = 0
    for (b in this) {
        val v = b.toInt() and 0xff
        chars[i++] = HEX_CHARS[v ushr 4]
        chars[i++] = HEX_CHARS[v and 0x0f]
    }
    return String(chars)
}

/** Returns the trailing status word (SW1SW2) as hex, or null if the response is too short. */
internal fun ByteArray.swOrNull(): String? {
    // Only the last two bytes are used; a response ending 0x90,0x00 gives "9000".
    if (size < 2) return null
    val sw1 = this[size - 2].toInt() and 0xff
    val sw2 = this[size - 1].toInt() and 0xff
    val cs = CharArray(4)
    cs[0] = HEX_CHARS[sw1 ushr 4]
    cs[1] = HEX_CHARS[sw1 and 0x0f]
    cs[2] = HEX_CHARS[sw2 ushr 4]
    cs[3] = HEX_CHARS[sw2 and 0x0f]
    return cs.concatToString()
}

/** Clamps the timeout into the positive Int range accepted by IsoDep. */
internal fun Long.toIsoDepTimeoutMillis(): Int =
    coerceAtMost(Int.MAX_VALUE.toLong()).toInt().coerceAtLeast(1)
