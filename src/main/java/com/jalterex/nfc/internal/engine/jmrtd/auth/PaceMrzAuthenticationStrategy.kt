/*
 * Authenticates with PACE keyed from the MRZ. When the options allow it, it falls back to BAC with
 * the same MRZ after PACE returns false or throws NFCError.InvalidCard.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

import com.jalterex.nfc.NFCError
import org.jmrtd.PACEKeySpec

/**
 * Strategy that prefers PACE(MRZ) and optionally falls back to legacy BAC.
 *
 * Typical credentials:
 * - Required: MRZ (document number + DOB + DOE)
 */
internal object PaceMrzAuthenticationStrategy : AuthenticationStrategy {
    override fun authenticate(context: AuthenticationContext): AuthenticationResult {
        // MRZ is needed for PACE(MRZ) and any BAC fallback.
        val mrz = context.credentials.mrz
            ?: throw InvalidAccessKeyException("PACE(MRZ) requires MRZ access key")
        // Unlike the CAN strategy, no null check is needed here, because the MRZ was already
        // required above.
        val shouldFallbackToBac = context.options.allowBacFallback

        try {
            // PACE is separated in two steps: read the PACE parameters, then run the key agreement.
            val paceInfos = context.readPaceInfosSafely()
            // Building the key runs toBacKey first, so a malformed document number or date throws
            // InvalidAccessKeyException. The InvalidCard handler does not catch that exception.
            val paceKey = PACEKeySpec.createMRZKey(mrz.toBacKey())
            if (context.tryPace(paceKey, paceInfos)) {
                return AuthMethod.PACE_MRZ.succeeded()
            }
        } catch (e: NFCError.InvalidCard) {
            // With fallback disabled, the card error propagates instead of turning into
            // authFailed.
            if (!shouldFallbackToBac) throw e
        }

        // BAC reuses the same MRZ after either a false PACE result or a swallowed InvalidCard.
        if (shouldFallbackToBac && context.tryBac(mrz)) {
            return AuthMethod.BAC.succeeded()
        }
        return authFailed()
    }
}
