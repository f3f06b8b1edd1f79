/*
 * Negotiated outcome. NONE has no counterpart in NfcAuthMode, and AUTO never appears here.
 */
package com.jalterex.nfc.internal.api

/** Protocole réellement négocié après reconnaissance de la puce. */
enum class NfcProtocol {
    PACE_CAN, PACE_MRZ, PACE_PIN, PACE_PUK, BAC, NONE
}
