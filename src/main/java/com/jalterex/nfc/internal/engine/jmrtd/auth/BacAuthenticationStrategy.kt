/*
 * Runs BAC with the MRZ and fails fast when none is supplied.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

internal object BacAuthenticationStrategy : AuthenticationStrategy {
    override fun authenticate(context: AuthenticationContext): AuthenticationResult {
        // A missing MRZ throws InvalidAccessKeyException instead of returning a failed result.
        val mrz =
            context.credentials.mrz
                ?: throw InvalidAccessKeyException("BAC requires MRZ access key")
        return if (context.tryBac(mrz)) {
            AuthMethod.BAC.succeeded()
        } else {
            authFailed()
        }
    }
}
