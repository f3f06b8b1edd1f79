/*
 * Enforces one deadline plus cooperative cancellation for a read: the deadline is fixed from
 * elapsedRealtime when the guard is built, and each check throws CancelledException or
 * TimeoutException.
 */
package com.jalterex.nfc.internal.engine.jmrtd

import android.os.SystemClock
import com.jalterex.nfc.internal.api.CancellationToken
import java.util.concurrent.TimeoutException

class ReadGuard(
    timeoutMillis: Long,
    private val cancellationToken: CancellationToken?,
) {
    private val deadlineElapsedRealtime: Long =
        SystemClock.elapsedRealtime() + timeoutMillis

    fun check() {
        if (isCancelled()) throw CancelledException("NFC read cancelled, cancellationToken: $cancellationToken, thread interrupted: ${Thread.currentThread().isInterrupted}")
        // Cancellation is tested before the deadline, so a cancelled read that is also past its
        // deadline reports cancellation.
        if (SystemClock.elapsedRealtime() > deadlineElapsedRealtime) throw TimeoutException("NFC read timed out")
    }

    private fun isCancelled(): Boolean =
        Thread.currentThread().isInterrupted || cancellationToken?.isCancelled == true
}
