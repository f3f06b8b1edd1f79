/*
 * Requested mode. AUTO leaves the choice to the engine, while NfcProtocol records what was
 * actually used.
 */
package com.jalterex.nfc.internal.api

/** Mode d’authentification souhaité par le demandeur (le moteur choisira au mieux). */
enum class NfcAuthMode {
    AUTO,
    PACE_CAN, PACE_MRZ, PACE_PIN, PACE_PUK,
    BAC
}
