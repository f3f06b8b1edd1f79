/*
 * Translates each internal NFC error variant into the matching public NFCError.
 */
package com.jalterex.nfc.internal.android

import com.jalterex.nfc.NFCError
import com.jalterex.nfc.internal.api.InternalNfcError

internal object NfcErrorMapper {

    /**
     * For AuthenticationFailed, ReadingFailed and Unknown, an underlying value that is already an
     * NFCError is returned as it is rather than wrapped again. Any other underlying value becomes
     * the cause of the matching public error. The remaining variants map to fresh public errors
     * with no cause.
     */
    fun toPublic(internal: InternalNfcError): NFCError = when (internal) {
        is InternalNfcError.NotAvailable -> NFCError.NotAvailable()
        is InternalNfcError.Timeout -> NFCError.Timeout()
        is InternalNfcError.UserCancelled -> NFCError.UserCancelled()
        is InternalNfcError.InvalidCard -> NFCError.InvalidCard()
        is InternalNfcError.MultipleCardsDetected -> NFCError.MultipleCardsDetected()
        is InternalNfcError.AuthenticationFailed ->
            (internal.underlying as? NFCError) ?: NFCError.AuthenticationFailed(internal.underlying)
        is InternalNfcError.ReadingFailed ->
            (internal.underlying as? NFCError) ?: NFCError.ReadingFailed(internal.underlying)
        is InternalNfcError.InvalidAccessKey -> NFCError.InvalidAccessKey()
        is InternalNfcError.ConnectionLost -> NFCError.ConnectionLost()
        is InternalNfcError.Unknown -> (internal.underlying as? NFCError) ?: NFCError.Unknown(internal.underlying)
    }
}
