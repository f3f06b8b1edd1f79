/*
 * Builds AuthenticationResult values: a success tagged with its method, or a failure tagged NONE.
 */
@file:JvmName("AuthenticationStrategyKt")

package com.jalterex.nfc.internal.engine.jmrtd.auth

internal fun AuthMethod.succeeded(): AuthenticationResult = AuthenticationResult(method = this, succeeded = true)

internal fun authFailed(): AuthenticationResult = AuthenticationResult(method = AuthMethod.NONE, succeeded = false)
