/*
 * Sealed Throwable hierarchy of reading failures, so each can be thrown and matched exhaustively
 * by type.
 */
package com.jalterex.nfc

sealed class NFCError : Throwable() {
    class NotAvailable : NFCError()
    class NfcDisabled : NFCError()
    class Timeout : NFCError()
    class UserCancelled : NFCError()
    class InvalidCard : NFCError()
    class MultipleCardsDetected : NFCError()
    /**
     * Data subclasses carry an optional cause and compare equal by it, while plain subclasses
     * compare by identity.
     */
    data class AuthenticationFailed(val underlying: Throwable?) : NFCError()
    data class ReadingFailed(val underlying: Throwable?) : NFCError()
    class InvalidAccessKey : NFCError()
    class ConnectionLost : NFCError()
    data class Unknown(val underlying: Throwable?) : NFCError()
}
