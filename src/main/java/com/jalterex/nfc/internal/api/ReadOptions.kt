package com.jalterex.nfc.internal.api

/**
 * Options for reading data groups.
 */
data class ReadOptions(
    val files: Set<LdsFile> = setOf(LdsFile.EF_COM, LdsFile.DG1),
    val timeouts: ReadTimeouts = ReadTimeouts(),
    val allowBacFallback: Boolean = true,
    val authMode: NfcAuthMode = NfcAuthMode.AUTO,
    val allowPartialRead: Boolean = false,
    val maxSecureMessagingRetries: Int = 1,
    val cancellationToken: CancellationToken? = null,
)
