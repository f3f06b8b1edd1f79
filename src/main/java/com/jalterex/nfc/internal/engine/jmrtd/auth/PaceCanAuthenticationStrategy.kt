/*
 * Authenticates with PACE keyed by the CAN. When the options allow BAC fallback and an MRZ is
 * present, it retries with BAC after PACE returns false or the card raises NFCError.InvalidCard.
 * Any other exception propagates without fallback, including InvalidAccessKeyException from a
 * malformed CAN.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

import com.jalterex.nfc.NFCError

/**
 * Strategy that starts with PACE(CAN) and optionally falls back to legacy BAC.
 *
 * Typical credentials:
 * - Required: CAN
 * - Optional: MRZ (only used if BAC fallback is enabled)
 */
internal object PaceCanAuthenticationStrategy : AuthenticationStrategy {
    override fun authenticate(context: AuthenticationContext): AuthenticationResult {
        val can = context.credentials.can
            ?: throw InvalidAccessKeyException("PACE(CAN) requires CAN access key")
        val mrz = context.credentials.mrz
        // With allowBacFallback true but no MRZ, this is false, so an InvalidCard error is
        // rethrown.
        val shouldFallbackToBac = context.options.allowBacFallback && mrz != null

        try {
            val paceInfos = context.readPaceInfosSafely()
            if (context.tryPace(can.toPaceKey(), paceInfos)) {
                return AuthMethod.PACE_CAN.succeeded()
            }
        } catch (e: NFCError.InvalidCard) {
            if (!shouldFallbackToBac) throw e
        }

        // Reached both after tryPace returns false and after a swallowed InvalidCard. Without
        // fallback the result is authFailed.
        if (shouldFallbackToBac && mrz != null && context.tryBac(mrz)) {
            return AuthMethod.BAC.succeeded()
        }
        return authFailed()
    }
}
