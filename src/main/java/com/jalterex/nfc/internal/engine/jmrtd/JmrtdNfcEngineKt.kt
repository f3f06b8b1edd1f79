/*
 * Maps each AuthMethod to the NfcProtocol of the same name, which successful reads report. The
 * when has no else, so every new AuthMethod needs a branch here.
 */
package com.jalterex.nfc.internal.engine.jmrtd

import com.jalterex.nfc.internal.api.NfcProtocol
import com.jalterex.nfc.internal.engine.jmrtd.auth.AuthMethod

/**
 * Extension function to convert AuthMethod to NfcProtocol.
 */
internal fun AuthMethod.toProtocol(): NfcProtocol = when (this) {
    AuthMethod.PACE_CAN -> NfcProtocol.PACE_CAN
    AuthMethod.PACE_MRZ -> NfcProtocol.PACE_MRZ
    AuthMethod.PACE_PIN -> NfcProtocol.PACE_PIN
    AuthMethod.PACE_PUK -> NfcProtocol.PACE_PUK
    AuthMethod.BAC -> NfcProtocol.BAC
    AuthMethod.NONE -> NfcProtocol.NONE
}
