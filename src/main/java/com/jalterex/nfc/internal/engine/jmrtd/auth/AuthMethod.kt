/*
 * Names the authentication method a result reports; NONE accompanies failed results.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

internal enum class AuthMethod {
    NONE,
    PACE_CAN,
    PACE_MRZ,
    PACE_PIN,
    PACE_PUK,
    BAC
}
