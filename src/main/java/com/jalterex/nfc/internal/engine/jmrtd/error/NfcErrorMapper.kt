/*
 * Turns any failure thrown during a chip session into an InternalNfcError. mapError searches the
 * whole cause chain for cancellation, then tag loss, then protocol errors, so a wrapped
 * cancellation wins over a wrapped protocol error. Only when none of these match does it classify
 * the outermost exception by its own type.
 */
package com.jalterex.nfc.internal.engine.jmrtd.error

import com.jalterex.nfc.internal.api.InternalNfcError
import com.jalterex.nfc.internal.engine.jmrtd.CancelledException
import com.jalterex.nfc.internal.engine.jmrtd.auth.InvalidAccessKeyException
import com.jalterex.nfc.internal.spi.TagLostException
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.CardServiceProtocolException
import java.io.IOException
import java.util.concurrent.TimeoutException

object NfcErrorMapper {

    fun mapError(throwable: Throwable): InternalNfcError = when {
        throwable.hasCause<CancelledException>() -> InternalNfcError.UserCancelled
        throwable.hasCause<InterruptedException>() -> InternalNfcError.UserCancelled
        throwable.isTagLost() -> InternalNfcError.ConnectionLost
        throwable.hasCause<CardServiceProtocolException>() -> InternalNfcError.AuthenticationFailed(throwable)
        else -> throwable.toTopLevelError()
    }

    private fun Throwable.toTopLevelError(): InternalNfcError = when (this) {
        is TimeoutException -> InternalNfcError.Timeout
        is InvalidAccessKeyException -> InternalNfcError.InvalidAccessKey
        is CardServiceException -> InternalNfcError.ReadingFailed(this)
        is IOException -> InternalNfcError.ReadingFailed(this)
        else -> InternalNfcError.Unknown(this)
    }

    /**
     * A SecurityException anywhere in the chain counts as tag loss only if a message in the chain,
     * its own or a wrapper's, matches "Tag ... is out of date".
     */
    internal fun Throwable.isTagLost(): Boolean = when {
        hasCause<TagLostException>() -> true
        !hasCause<SecurityException>() -> false
        generateSequence(this) { it.cause }.any { it.message?.contains(Regex("Tag.*is out of date")) == true } -> true
        else -> false
    }

    private inline fun <reified T : Throwable> Throwable.hasCause(): Boolean =
        generateSequence(this) { it.cause }.any { it is T }
}
