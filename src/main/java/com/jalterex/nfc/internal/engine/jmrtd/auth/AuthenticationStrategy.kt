/*
 * One authentication policy, run against a shared context, that yields its result.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

internal interface AuthenticationStrategy {
    fun authenticate(context: AuthenticationContext): AuthenticationResult
}

/*
 * Builds AuthenticationResult values: a success tagged with its method, or a failure tagged NONE.
 */
internal fun AuthMethod.succeeded(): AuthenticationResult = AuthenticationResult(method = this, succeeded = true)

internal fun authFailed(): AuthenticationResult = AuthenticationResult(method = AuthMethod.NONE, succeeded = false)
