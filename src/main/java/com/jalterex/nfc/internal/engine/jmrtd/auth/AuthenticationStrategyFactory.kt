/*
 * Maps requested modes, or reported methods, to the singleton strategy objects of the matching
 * name. Both mappings are exhaustive whens over enums, so adding a new enum value fails to compile
 * until it is mapped.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

import com.jalterex.nfc.internal.api.NfcAuthMode

internal object AuthenticationStrategyFactory {
    /**
     * Creates a strategy for the requested authentication mode.
     *
     * The strategy attempts occur through [AuthenticationContext].
     */
    fun create(authMode: NfcAuthMode): AuthenticationStrategy =
        when (authMode) {
            NfcAuthMode.AUTO -> AutoAuthenticationStrategy
            NfcAuthMode.PACE_CAN -> PaceCanAuthenticationStrategy
            NfcAuthMode.PACE_MRZ -> PaceMrzAuthenticationStrategy
            NfcAuthMode.PACE_PIN -> PacePinAuthenticationStrategy
            NfcAuthMode.PACE_PUK -> PacePukAuthenticationStrategy
            NfcAuthMode.BAC -> BacAuthenticationStrategy
        }

    fun createForMethod(authMethod: AuthMethod): AuthenticationStrategy? =
        when (authMethod) {
            // NONE has no strategy, for instance the method carried by a failed result, so callers
            // must handle a null return.
            AuthMethod.NONE -> null
            AuthMethod.PACE_CAN -> PaceCanAuthenticationStrategy
            AuthMethod.PACE_MRZ -> PaceMrzAuthenticationStrategy
            AuthMethod.PACE_PIN -> PacePinAuthenticationStrategy
            AuthMethod.PACE_PUK -> PacePukAuthenticationStrategy
            AuthMethod.BAC -> BacAuthenticationStrategy
        }
}
