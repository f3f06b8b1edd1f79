/*
 * Holds a per-exchange limit and an overall limit, both in milliseconds. The companion object
 * builds these limits from whatever time budget is left.
 */
package com.jalterex.nfc.internal.api

/**
 * Timeout configuration for NFC read operations.
 */
data class ReadTimeouts(
    val transceiveMillis: Long = DEFAULT_TRANSCEIVE_MILLIS,
    val totalMillis: Long = 60_000,
) {
    companion object {
        const val DEFAULT_TRANSCEIVE_MILLIS = 10_000L
        fun forRemainingBudget(
            remainingMillis: Long,
            maxTransceiveMillis: Long = DEFAULT_TRANSCEIVE_MILLIS,
        ): ReadTimeouts {
            // A zero or negative budget is raised to 1 ms. For example, remaining -5 gives
            // transceive 1 and total 1, while remaining 25000 gives transceive 10000 and total
            // 25000.
            val safeRemainingMillis = remainingMillis.coerceAtLeast(1)
            return ReadTimeouts(
                transceiveMillis = minOf(maxTransceiveMillis, safeRemainingMillis),
                totalMillis = safeRemainingMillis,
            )
        }
    }
}
