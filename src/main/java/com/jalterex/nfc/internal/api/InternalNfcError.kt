/*
 * Closed set of engine-side errors. Because it is sealed, a when over it can be exhaustive without
 * an else branch.
 */
package com.jalterex.nfc.internal.api

/** Erreurs normalisées métier (côté moteur). */
sealed class InternalNfcError {
    data object NotAvailable : InternalNfcError()
    data object Timeout : InternalNfcError()
    data object UserCancelled : InternalNfcError()
    data object InvalidCard : InternalNfcError()
    data object MultipleCardsDetected : InternalNfcError()
    /**
     * Authentication, reading and unknown failures carry an optional cause, which may be null. The
     * other cases are singletons with no payload.
     */
    data class AuthenticationFailed(val underlying: Throwable?) : InternalNfcError()
    data class ReadingFailed(val underlying: Throwable?) : InternalNfcError()
    data object InvalidAccessKey : InternalNfcError()
    data object ConnectionLost : InternalNfcError()
    data class Unknown(val underlying: Throwable?) : InternalNfcError()
}
