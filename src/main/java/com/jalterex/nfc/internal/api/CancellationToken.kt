/*
 * Exposes one read-only flag that the engine can check to stop early.
 */
package com.jalterex.nfc.internal.api

/**
 * Jeton d'annulation passé au moteur pour qu'il puisse abandonner proprement.
 */
interface CancellationToken {
    val isCancelled: Boolean
}
