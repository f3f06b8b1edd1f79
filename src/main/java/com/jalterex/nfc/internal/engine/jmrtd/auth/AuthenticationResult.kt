/*
 * Pairs the method that was used with whether authentication succeeded.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

internal data class AuthenticationResult(
    val method: AuthMethod,
    val succeeded: Boolean,
)
