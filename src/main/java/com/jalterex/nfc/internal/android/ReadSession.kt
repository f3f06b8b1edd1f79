/*
 * Tracks one read attempt from start to finish. It guards the start with a single flag and
 * computes a deadline when it is constructed. It hands a cancellation token to the request it
 * builds and delivers the outcome exactly once. Callers are expected to call tryStart, then
 * buildRequest, then complete or completeAndNotify.
 */
package com.jalterex.nfc.internal.android

import android.os.SystemClock
import com.jalterex.nfc.NFCError
import com.jalterex.nfc.NFCReadingConfiguration
import com.jalterex.nfc.NFCReadingResult
import com.jalterex.nfc.NFCReadingState
import com.jalterex.nfc.internal.api.NfcReadRequest
import java.util.concurrent.atomic.AtomicBoolean

internal class ReadSession(
    val sessionId: String,
    val configuration: NFCReadingConfiguration,
    val stateCallback: ((NFCReadingState) -> Unit)?,
    val completion: (Result<NFCReadingResult>) -> Unit,
) {
    private val completed = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    private val cancellationToken = AtomicCancellationToken()
    private val totalTimeoutMillis = configuration.timeoutMillis()
    /**
     * elapsedRealtime is monotonic, so the deadline is not moved by wall-clock changes. The
     * countdown starts when the session is created, not when tryStart is called.
     */
    private val deadlineElapsedRealtime = SystemClock.elapsedRealtime() + totalTimeoutMillis

    fun cancel() {
        cancellationToken.cancel()
    }

    val isCancelled: Boolean get() = cancellationToken.isCancelled

    val isCompleted: Boolean get() = completed.get()

    /**
     * With a 30000 ms timeout and 12000 ms elapsed, this returns 18000; once the deadline has
     * passed, it returns 0.
     */
    fun remainingTimeoutMillis(): Long =
        (deadlineElapsedRealtime - SystemClock.elapsedRealtime()).coerceAtLeast(0L)

    fun hasTimedOut(): Boolean = remainingTimeoutMillis() <= 0L

    /**
     * Only the first caller gets true; every later call returns false.
     */
    fun tryStart(): Boolean = started.compareAndSet(false, true)

    /**
     * The floor of 1 ms means an already expired session still builds a request with a positive
     * timeout instead of 0.
     */
    fun buildRequest(): NfcReadRequest =
        NfcRequestBuilder.build(
            configuration = configuration,
            cancellationToken = cancellationToken,
            totalTimeoutMillis = remainingTimeoutMillis().coerceAtLeast(1L),
        )

    /**
     * An error wins over a result, and both null yields an Unknown failure. Only the first call
     * invokes completion; later calls return false without invoking it.
     */
    fun complete(error: NFCError?, result: NFCReadingResult?): Boolean {
        if (!completed.compareAndSet(false, true)) return false
        when {
            error != null -> completion(Result.failure(error))
            result != null -> completion(Result.success(result))
            else -> completion(Result.failure(NFCError.Unknown(null)))
        }
        return true
    }

    /**
     * The state callback fires only after this call wins completion, and always after the
     * completion callback has run.
     */
    fun completeAndNotify(error: NFCError?, result: NFCReadingResult?): Boolean {
        if (!complete(error, result)) return false
        val state = when {
            error != null -> NFCReadingState.Failed(error)
            result != null -> NFCReadingState.Success
            else -> NFCReadingState.Failed(NFCError.Unknown(null))
        }
        stateCallback?.invoke(state)
        return true
    }
}
