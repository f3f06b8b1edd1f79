/*
 * Turns the configured timeout into whole milliseconds, truncated, minimum 1; 2.5 gives 2500.
 */
package com.jalterex.nfc.internal.android

import com.jalterex.nfc.NFCReadingConfiguration

internal fun NFCReadingConfiguration.timeoutMillis(): Long = (timeout * 1000.0).toLong().coerceAtLeast(1L)
