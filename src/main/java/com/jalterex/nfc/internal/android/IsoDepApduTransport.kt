/*
 * Wraps an Android IsoDep tag so callers can open it, exchange command and response APDUs, and
 * close it. Android's tag-lost failure is converted into the SPI's own TagLostException. connect
 * opens the link only when it is not already open, and retries transient IO failures with a
 * growing pause between attempts. transceive checks the cancellation token before each exchange,
 * reapplies the transceive timeout, and can log both directions. connect must run before
 * transceive; disconnect closes only an open link, and isConnected returns false instead of
 * throwing.
 */
package com.jalterex.nfc.internal.android

import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import com.jalterex.nfc.internal.api.CancellationToken
import com.jalterex.nfc.internal.api.ReadTimeouts
import com.jalterex.nfc.internal.logging.NfcLog
import com.jalterex.nfc.internal.spi.ApduTransport
import java.io.IOException

/**
 * ApduTransport implementation backed by Android's IsoDep API.
 */
internal class IsoDepApduTransport(
    private val isoDep: IsoDep,
    private val timeouts: ReadTimeouts,
    private val cancellationToken: CancellationToken?
) : ApduTransport {
    override fun connect() {
        if (!isoDep.isConnected) {
            connectWithRetry()
        }
    }
    
    /**
     * Connect to the tag with retry logic and backoff.
     * 
     * - Retry connection up to 3 times
     * - Use exponential backoff between retries
     * - Handle transient connection failures
     */
    private fun connectWithRetry() {
        // Applied before the first attempt and again in transceive, so every exchange runs under
        // the configured transceive budget.
        isoDep.timeout = timeouts.transceiveMillis.toIsoDepTimeoutMillis()
        var lastException: Exception? = null
        val maxRetries = 3
        // Indexed by attempt number, and only the first two entries are read because no pause
        // follows the last attempt: fail, sleep 100, fail, sleep 200, fail, then throw, adding at
        // most 300 ms.
        val backoffDelays = listOf(100L, 200L, 400L) // 100ms, 200ms, 400ms
        
        for (attempt in 0 until maxRetries) {
            try {
                // Android's TagLostException is a subclass of IOException, so it is caught first
                // and rethrown at once; only other IO failures are retried.
                isoDep.connect()
                // Connection successful
                return
            } catch (e: TagLostException) {
                // Tag lost during connection - don't retry, rethrow immediately
                throw com.jalterex.nfc.internal.spi.TagLostException(
                    "NFC tag lost: tag moved out of range or NFC field lost",
                    e
                )
            } catch (e: IOException) {
                lastException = e
                
                // If this isn't the last attempt, wait before retrying
                if (attempt < maxRetries - 1) {
                    val delay = backoffDelays[attempt]
                    try {
                        // An interrupt during the pause ends all retrying and surfaces as the SPI
                        // tag-lost type.
                        Thread.sleep(delay)
                    } catch (ie: InterruptedException) {
                        // Interrupted during sleep - treat as connection lost
                        throw com.jalterex.nfc.internal.spi.TagLostException(
                            "NFC connection interrupted",
                            ie
                        )
                    }
                }
            }
        }
        
        // All retries failed
        val errorMessage = lastException?.message ?: "Unknown connection error"
        // Reached only after every attempt threw IOException, so lastException is set here; the
        // fallback text is used only when its message is null.
        throw com.jalterex.nfc.internal.spi.TagLostException(
            "NFC connection failed after $maxRetries attempts: $errorMessage. " +
            "Tag may be out of range or NFC field unstable.",
            lastException
        )
    }
    override fun transceive(commandApdu: ByteArray): ByteArray {
        // Cancellation is checked only before an exchange starts, and is reported as an
        // IOException whose cause is an InterruptedException.
        if (cancellationToken?.isCancelled == true) {
            throw IOException("NFC read cancelled", InterruptedException("NFC read cancelled"))
        }

        val startTime = System.nanoTime()
        isoDep.timeout = timeouts.transceiveMillis.toIsoDepTimeoutMillis()
        
        if (NfcLog.isApduLoggingEnabled) {
            NfcLog.debugLazy("AndroidIsoDepSession", "APDU TX", "nfc.apdu.tx") {
                mapOf(
                    "apduCommand" to commandApdu.toHex(),
                    "commandBytes" to commandApdu.size,
                    "timeout" to isoDep.timeout
                )
            }
        }
        
        // Only tag loss is converted; any other IOException from the exchange propagates
        // unchanged.
        return try {
            val response = isoDep.transceive(commandApdu)
            
            if (NfcLog.isApduLoggingEnabled) {
                // startTime is taken before the TX logging, so this duration includes that logging
                // as well as the exchange.
                val duration = (System.nanoTime() - startTime) / 1_000_000
                val apduResponseHex = response.toHex()
                NfcLog.debugLazy("AndroidIsoDepSession", "APDU RX", "nfc.apdu.rx") {
                    mapOf(
                        "apduResponse" to apduResponseHex,
                        "statusWord" to response.swOrNull(),
                        "durationMs" to duration
                    )
                }
            }
            
            response
        } catch (e: TagLostException) {
            // Convert Android's TagLostException to our own type
            throw com.jalterex.nfc.internal.spi.TagLostException(
                "NFC tag lost",
                e
            )
        }
    }
    override fun disconnect() {
        if (isoDep.isConnected) {
            isoDep.close()
        }
    }

    /**
     * Any exception from the status query is swallowed and reported as not connected.
     */
    override val isConnected: Boolean
        get() = try {
            isoDep.isConnected
        } catch (_: Exception) {
            false
        }
}
