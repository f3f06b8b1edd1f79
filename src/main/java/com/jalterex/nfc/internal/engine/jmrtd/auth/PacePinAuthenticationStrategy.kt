/*
 * Tries PACE with the PIN. If that returns false and a PUK is supplied, it runs a second PACE
 * attempt with the PUK, reusing the parameters read once. Nothing is caught here, so card errors
 * and malformed keys propagate.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

/**
 * Strategy that authenticates with PACE(PIN) and optionally falls back to PUK.
 *
 * Typical credentials:
 * - Required: PIN
 * - Optional: PUK (used only if PIN authentication fails)
 */
internal object PacePinAuthenticationStrategy : AuthenticationStrategy {
    override fun authenticate(context: AuthenticationContext): AuthenticationResult {
        val pin = context.credentials.pin
            ?: throw InvalidAccessKeyException("PACE(PIN) requires PIN access key")
        // PIN and PUK are attempted as separate PACE authentications.
        val paceInfos = context.readPaceInfosSafely()
        if (context.tryPace(pin.toPaceKey(), paceInfos)) {
            return AuthMethod.PACE_PIN.succeeded()
        }

        val puk = context.credentials.puk
        // Only a false PIN result gets here, and without a PUK the result is authFailed. Success
        // here is reported as PACE_PUK, not PACE_PIN.
        if (puk != null && context.tryPace(puk.toPaceKey(), paceInfos)) {
            return AuthMethod.PACE_PUK.succeeded()
        }
        return authFailed()
    }
}
