/*
 * One-way cancellation flag: cancel sets it, and any thread polling isCancelled sees true from
 * then on.
 */
package com.jalterex.nfc.internal.android

import com.jalterex.nfc.internal.api.CancellationToken
import java.util.concurrent.atomic.AtomicBoolean

internal class AtomicCancellationToken : CancellationToken {
    private val cancelled = AtomicBoolean(false)

    fun cancel() { cancelled.set(true) }
    override val isCancelled: Boolean get() = cancelled.get()
}
