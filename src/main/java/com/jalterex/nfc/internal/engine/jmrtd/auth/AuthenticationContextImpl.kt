/*
 * Implements the authentication context over a PassportReader and turns each PACE or BAC exchange
 * into a true or false outcome. Every card exchange passes through runAttempt, which logs the
 * failure before deciding between false and rethrow. PACE infos parsed from EF.CardAccess are
 * cached, and a successful plain applet select during BAC is remembered. isAnyAuthSupported
 * consults both of these before it touches the card again. guard.check() runs before each attempt,
 * so the guard gets a chance to stop the sequence between tries.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

import com.jalterex.nfc.internal.api.Credentials
import com.jalterex.nfc.internal.api.Mrz
import com.jalterex.nfc.internal.api.ReadOptions
import com.jalterex.nfc.internal.engine.jmrtd.ReadGuard
import com.jalterex.nfc.internal.engine.jmrtd.error.NfcErrorMapper
import com.jalterex.nfc.internal.engine.jmrtd.passport.PassportReader
import com.jalterex.nfc.internal.logging.NfcLog
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo

/**
 * Shared implementation of attempt-based authentication operations.
 *
 * This context intentionally returns boolean "attempt succeeded" signals so that
 * strategies may implement fallback policies (e.g., Auto mode: CAN first, then MRZ).
 *
 * Failed attempts are treated as "attempt failed" (false).
 * Tag loss is propagated to allow failure classification upstream.
 */
internal class AuthenticationContextImpl(
    override val passportReader: PassportReader,
    override val credentials: Credentials,
    override val options: ReadOptions,
    private val guard: ReadGuard,
) : AuthenticationContext {
    /**
     * Holds the result of the last successful readPaceInfos call and stays null until
     * EF.CardAccess has been parsed once. Only isAnyAuthSupported reads it.
     */
    private var paceInfos: List<PACEInfo>? = null

    /**
     * Set only after a successful sendSelectApplet(false) inside tryBac, so isAnyAuthSupported can
     * skip a second select.
     */
    private var isAppletSelected = false

    /**
     * Attempts PACE using the provided [PACEKeySpec].
     *
     * Returns true when PACE succeeds.
     * Returns false when the card rejects the attempt.
     */
    override fun tryPace(keySpec: PACEKeySpec, paceInfos: List<PACEInfo>): Boolean {
        // An empty list comes from readPaceInfosSafely when EF.CardAccess was unreadable or held
        // no PACEInfo, so there are no parameters to try.
        if (paceInfos.isEmpty()) {
            NfcLog.warn(TAG, "PaceInfos are empty", eventName = "nfc.auth.pace.empty")
            return false
        }

        // Tries the advertised infos in list order until one succeeds. For example, with two infos
        // where the first throws an exception that is not tag loss, runAttempt yields false and
        // the second info is attempted.
        for (paceInfo in paceInfos) {
            NfcLog.debug(TAG, "Trying paceInfo: ${paceInfo.parameterId}", eventName = "nfc.auth.pace.tryPaceInfo")

            guard.check()

            val ok =
                runAttempt {
                    // A null parameterId gives null paceParams, which are passed to doPACE
                    // unchanged.
                    val paceParams =
                        paceInfo.parameterId?.let {
                            PACEInfo.toParameterSpec(it)
                        }

                    passportReader.doPACE(
                        keySpec,
                        paceInfo.objectIdentifier,
                        paceParams,
                        paceInfo.parameterId,
                    )
                    NfcLog.debug(TAG, "Do PACE: ${paceInfo.parameterId}, done", eventName = "nfc.auth.pace.doPace")

                    // After PACE the applet is selected with true, whereas BAC selects with false.
                    // A failure here makes the whole attempt false even though PACE itself
                    // completed.
                    passportReader.sendSelectApplet(true)
                    NfcLog.debug(TAG, "Selected applet", eventName = "nfc.auth.pace.sendSelectApplet")
                }

            if (ok) return true
        }
        return false
    }

    /**
     * Attempts BAC using the provided MRZ.
     *
     * Returns true when BAC succeeds.
     * Returns false when the card rejects the attempt.
     */
    override fun tryBac(mrz: Mrz): Boolean {
        // As in tryPace, the guard check sits outside runAttempt, so cancellation or the deadline
        // ends the read instead of counting as a rejected attempt.
        guard.check()

        return runAttempt {
            // A failed select is only logged. BAC still proceeds and isAppletSelected keeps
            // its earlier value, so isAnyAuthSupported will try its own select later.
            try {
                NfcLog.debug(TAG, "Try select applet", eventName = "nfc.auth.bac.sendSelectApplet")
                passportReader.sendSelectApplet(false)
                isAppletSelected = true
                NfcLog.debug(TAG, "Selected applet", eventName = "nfc.auth.bac.sendSelectApplet")
            } catch (t: Throwable) {
                NfcLog.warn(TAG, "Failed to select applet", t, eventName = "nfc.auth.bac.sendSelectApplet")
            }

            NfcLog.debug(TAG, "Try do BAC", eventName = "nfc.auth.bac.doBAC")
            // Unlike the select, an error from doBAC decides the attempt's outcome through
            // runAttempt.
            passportReader.doBAC(mrz.toBacKey())
            NfcLog.debug(TAG, message = "Done BAC", eventName = "nfc.auth.bac.doBAC")
        }
    }

    /**
     * Attempts to read PaceInfo from EF.CardAccess.
     *
     * Returns an empty list when:
     * - EF.CardAccess cannot be read, or
     * - PaceInfo is not present.
     */
    override fun readPaceInfosSafely(): List<PACEInfo> {
        // Any Exception from reading or parsing collapses to an empty list, and the cache is
        // updated only on success.
        return runOrNull { readPaceInfos() } ?: emptyList()
    }

    /**
     * Checks whether current environment is eligible for scan.
     */
    override fun isAnyAuthSupported(): Boolean {
        // A non-empty cache avoids rereading EF.CardAccess; a null or empty cache triggers a fresh
        // read.
        val isPaceSeemsSupported =
            this.paceInfos?.isNotEmpty() == true || readPaceInfosSafely().isNotEmpty()

        // BAC support is inferred from a successful plain applet select, reusing tryBac's earlier
        // success when one was recorded. A tag-lost error from this select propagates out of the
        // method.
        val isBacSeemsSupported =
            if (isAppletSelected) {
                true
            } else {
                runAttempt {
                    passportReader.sendSelectApplet(false)
                }
            }
        NfcLog.debug(
            TAG,
            "isPaceSeemsSupported: $isPaceSeemsSupported, isBacSeemsSupported: $isBacSeemsSupported",
            eventName = "nfc.auth.isAnyAuthSupported",
        )
        // Either signal is enough. For example, no PACEInfo combined with a working select gives
        // false || true, which is true.
        return isPaceSeemsSupported || isBacSeemsSupported
    }

    /**
     * Opens EF.CardAccess through the reader and keeps only the PACEInfo entries among its
     * security infos. Exceptions propagate to readPaceInfosSafely.
     */
    private fun readPaceInfos(): List<PACEInfo> {
        val response =
            passportReader.getInputStream(
                PassportService.EF_CARD_ACCESS,
                PassportService.DEFAULT_MAX_BLOCKSIZE,
            )

        // use closes the stream even when CardAccessFile parsing throws.
        val paceInfos =
            response.use { inputStream ->
                val cardAccessFile = CardAccessFile(inputStream)
                cardAccessFile
                    .securityInfos
                    .filterIsInstance<PACEInfo>()
            }

        this.paceInfos = paceInfos
        return paceInfos
    }

    /**
     * Catches Exception rather than Throwable, so Errors still escape.
     */
    private inline fun <T> runOrNull(action: () -> T): T? =
        try {
            action()
        } catch (e: Exception) {
            null
        }

    override fun checkGuard() {
        guard.check()
    }

    /**
     * Unlike runOrNull, this logs every failure and rethrows tag loss, so a lost card is not
     * treated as a rejected attempt.
     */
    private inline fun runAttempt(action: () -> Unit): Boolean =
        try {
            action()
            true
        } catch (error: Exception) {
            NfcLog.warn(TAG, "Auth attempt failed", error, eventName = "nfc.auth.attempt.failed")
            if (with(NfcErrorMapper) { error.isTagLost() }) throw error else false
        }

    companion object {
        private const val TAG = "AuthenticationContextImpl"
    }
}
