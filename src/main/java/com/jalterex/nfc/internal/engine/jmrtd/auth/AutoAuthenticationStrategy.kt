/*
 * Tries PACE with the CAN, then PACE with the MRZ-derived key, both over the same PACEInfo list.
 * It finally tries BAC when the options allow it and an MRZ is present, returning the first
 * success it finds.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

import com.jalterex.nfc.NFCError
import org.jmrtd.PACEKeySpec

internal object AutoAuthenticationStrategy : AuthenticationStrategy {
    override fun authenticate(context: AuthenticationContext): AuthenticationResult {
        val can = context.credentials.can
        val mrz = context.credentials.mrz
        // BAC fallback needs both the option and an MRZ. Without it, an InvalidCard error from
        // PACE escapes to the caller.
        val allowBacFallback = context.options.allowBacFallback && mrz != null

        val paceInfos = context.readPaceInfosSafely()

        try {
            if (can != null &&
                context.tryPace(
                    can.toPaceKey(),
                    paceInfos,
                )
            ) {
                return AuthMethod.PACE_CAN.succeeded()
            }

            if (mrz != null) {
                val ok = context.tryPace(PACEKeySpec.createMRZKey(mrz.toBacKey()), paceInfos)
                if (ok) return AuthMethod.PACE_MRZ.succeeded()
            }
        } catch (e: NFCError.InvalidCard) {
            if (!allowBacFallback) throw e
        }

        if (allowBacFallback && mrz != null && context.tryBac(mrz)) {
            return AuthMethod.BAC.succeeded()
        }
        return authFailed()
    }
}
