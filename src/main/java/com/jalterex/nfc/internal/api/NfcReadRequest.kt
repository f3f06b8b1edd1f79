/*
 * Pairs credentials with read options. When options are omitted, a default ReadOptions instance is
 * built.
 */
package com.jalterex.nfc.internal.api

data class NfcReadRequest(
    val credentials: Credentials,
    val options: ReadOptions = ReadOptions()
)
