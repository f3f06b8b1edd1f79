/*
 * Runs one ePassport read over an ApduSession: it connects the transport, wraps it for JMRTD,
 * authenticates with the strategy picked by the requested auth mode, reads the requested files and
 * turns the outcome into an NfcReadResult. One ReadGuard is checked between stages, so
 * cancellation or the total timeout surfaces as an exception that NfcErrorMapper translates. The
 * observer sees CONNECTING, AUTH_START, READING and COMPLETED in that order. The finally block
 * always closes the passport reader before disconnecting the transport.
 */
package com.jalterex.nfc.internal.engine.jmrtd

import com.jalterex.nfc.internal.api.InternalNfcError
import com.jalterex.nfc.internal.api.NfcProtocol
import com.jalterex.nfc.internal.api.NfcReadRequest
import com.jalterex.nfc.internal.api.NfcReadResult
import com.jalterex.nfc.internal.engine.jmrtd.auth.AuthMethod
import com.jalterex.nfc.internal.engine.jmrtd.auth.AuthenticationContextImpl
import com.jalterex.nfc.internal.engine.jmrtd.auth.AuthenticationStrategyFactory
import com.jalterex.nfc.internal.engine.jmrtd.error.NfcErrorMapper
import com.jalterex.nfc.internal.engine.jmrtd.file.FileReader
import com.jalterex.nfc.internal.engine.jmrtd.passport.JmrtdPassportReader
import com.jalterex.nfc.internal.logging.NfcLog
import com.jalterex.nfc.internal.spi.ApduSession
import com.jalterex.nfc.internal.spi.ApduTransport
import com.jalterex.nfc.internal.spi.NfcEngine
import com.jalterex.nfc.internal.spi.NfcObserver
import com.jalterex.nfc.internal.spi.NfcProgress
import com.jalterex.nfc.internal.spi.NfcStage
import org.jmrtd.PassportService

/**
 * Main NFC engine that orchestrates passport reading.
 *
 * This engine uses the JMRTD library to read ePassport data from NFC chips
 * and provides progress callbacks for UI feedback.
 *
 * Architecture:
 * - Uses ApduTransport for communication
 * - Wraps transport in ApduCardService for JMRTD compatibility
 * - Separates authentication (auth package) from file reading (file package)
 */
class JmrtdNfcEngine : NfcEngine {

    private val fileReader = FileReader()

    override fun read(
        session: ApduSession,
        request: NfcReadRequest,
        observer: NfcObserver?,
    ): NfcReadResult {
        val transceiveTransport = session.apduTransport(request.options)
        // The deadline is fixed here, before connecting, so connection, authentication and file
        // reading all count against one totalMillis budget.
        val guard = ReadGuard(
            timeoutMillis = request.options.timeouts.totalMillis,
            cancellationToken = request.options.cancellationToken,
        )

        // Declared outside try so finally can close it; it stays null if connecting or creating
        // the reader throws.
        var passportReader: JmrtdPassportReader? = null

        try {
            emitProgress(observer, NfcStage.CONNECTING)
            transceiveTransport.connect()
            guard.check()

            // Create passport reader using the transport
            passportReader = createPassportReader(transceiveTransport).also { it.open() }
            guard.check()

            emitProgress(observer, NfcStage.AUTH_START)

            val authContext = AuthenticationContextImpl(
                passportReader = passportReader,
                credentials = request.credentials,
                options = request.options,
                guard = guard,
            )

            val strategy = AuthenticationStrategyFactory.create(request.options.authMode)
            val authResult = strategy.authenticate(authContext)

            if (!authResult.succeeded) {
                // When authentication fails, a dropped connection is reported first, ahead of any
                // verdict on the card.
                if (!transceiveTransport.isConnected) {
                    return NfcReadResult.Failure(
                        error = InternalNfcError.ConnectionLost
                    )
                }
                // If the chip supports some authentication method, the failure is reported as an
                // authentication failure; if it supports none, the card itself is treated as
                // invalid.
                return if (authContext.isAnyAuthSupported()) {
                    NfcReadResult.Failure(
                        error = InternalNfcError.AuthenticationFailed(null)
                    )
                } else {
                    NfcReadResult.Failure(
                        error = InternalNfcError.InvalidCard
                    )
                }
            }

            guard.check()

            emitProgress(observer, NfcStage.READING)
            // The authentication context, not the bare JmrtdPassportReader, is passed, together
            // with the auth result.
            val fileReadResult = fileReader.readRequestedFiles(
                authContext = authContext,
                authResult = authResult,
                options = request.options,
            )

            // COMPLETED is emitted even when no data group was read; that empty case is still
            // turned into a failure below.
            emitProgress(observer, NfcStage.COMPLETED)

            return if (fileReadResult.dataGroups.isEmpty()) {
                emptyFileFailure(fileReadResult.warnings)
            } else {
                NfcReadResult.Success(
                    dataGroups = fileReadResult.dataGroups,
                    protocol = authResult.method.toProtocol(),
                    warnings = fileReadResult.warnings,
                )
            }
        } catch (e: Exception) {
            // Every exception, including CancelledException and TimeoutException from the guard,
            // is logged and mapped to an InternalNfcError rather than rethrown.
            NfcLog.warn(TAG, "Caught exception", e, eventName = "nfc.engine.exception")
            return NfcReadResult.Failure(error = NfcErrorMapper.mapError(e))
        } finally {
            // Clean up passport reader first
            runCatching { passportReader?.close() }
            // Then disconnect transport
            runCatching { transceiveTransport.disconnect() }
        }
    }

    /**
     * Builds the JMRTD stack on the given transport: ApduCardService adapts it, PassportService
     * uses normal transceive length, default block size, SFI off and MAC checking off, and the
     * returned reader is not yet opened.
     */
    private fun createPassportReader(transceiveTransport: ApduTransport): JmrtdPassportReader {
        // Use ApduCardService to wrap the transport for JMRTD compatibility
        val cardService = ApduCardService(transceiveTransport)

        // Create PassportService manually with the custom CardService
        val passportService = PassportService(
            cardService,
            PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
            PassportService.DEFAULT_MAX_BLOCKSIZE,
            false, // isSFIEnabled
            false  // shouldCheckMAC
        )

        return JmrtdPassportReader(passportService)
    }

    private fun emitProgress(observer: NfcObserver?, stage: NfcStage) {
        observer?.onProgress(NfcProgress(stage))
    }

    /**
     * Example: warnings ["DG2 unreadable"] give the message "Failed to read any requested files.
     * Warnings: DG2 unreadable"; with no warnings the message ends after "files". The warnings are
     * also kept on the failure itself.
     */
    private fun emptyFileFailure(warnings: List<String>): NfcReadResult.Failure {
        val msg = buildString {
            append("Failed to read any requested files")
            if (warnings.isNotEmpty()) {
                append(". Warnings: ")
                append(warnings.joinToString("; "))
            }
        }
        return NfcReadResult.Failure(
            error = InternalNfcError.ReadingFailed(IllegalStateException(msg)),
            warnings = warnings,
        )
    }

    companion object {
        private const val TAG = "JmrtdNfcEngine"
    }
}

/**
 * Extension function to convert AuthMethod to NfcProtocol.
 *
 * Maps each AuthMethod to the NfcProtocol of the same name, which successful reads report. The
 * when has no else, so every new AuthMethod needs a branch here.
 */
internal fun AuthMethod.toProtocol(): NfcProtocol = when (this) {
    AuthMethod.PACE_CAN -> NfcProtocol.PACE_CAN
    AuthMethod.PACE_MRZ -> NfcProtocol.PACE_MRZ
    AuthMethod.PACE_PIN -> NfcProtocol.PACE_PIN
    AuthMethod.PACE_PUK -> NfcProtocol.PACE_PUK
    AuthMethod.BAC -> NfcProtocol.BAC
    AuthMethod.NONE -> NfcProtocol.NONE
}
