/*
 * Runs a single PACE attempt with the PUK, mapping true to PACE_PUK and false to authFailed. A
 * missing or malformed PUK and any card error propagate as exceptions.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

/**
 * Strategy that authenticates with PACE(PUK).
 *
 * Typical credentials:
 * - Required: PUK
 */
internal object PacePukAuthenticationStrategy : AuthenticationStrategy {
    override fun authenticate(context: AuthenticationContext): AuthenticationResult {
        val puk = context.credentials.puk
            ?: throw InvalidAccessKeyException("PACE(PUK) requires PUK access key")
        val paceInfos = context.readPaceInfosSafely()
        return if (context.tryPace(puk.toPaceKey(), paceInfos)) {
            AuthMethod.PACE_PUK.succeeded()
        } else {
            authFailed()
        }
    }
}
