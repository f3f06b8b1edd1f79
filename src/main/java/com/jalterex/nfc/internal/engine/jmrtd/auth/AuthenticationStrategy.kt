/*
 * One authentication policy, run against a shared context, that yields its result.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

internal interface AuthenticationStrategy {
    fun authenticate(context: AuthenticationContext): AuthenticationResult
}
