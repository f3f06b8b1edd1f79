/*
 * Represents the outcome of an NFC read: either the bytes read per LDS file together with the
 * protocol used, or an error. Both cases carry warnings.
 */
package com.jalterex.nfc.internal.api

sealed class NfcReadResult {
    data class Success(
        val dataGroups: Map<LdsFile, ByteArray>,
        val protocol: NfcProtocol = NfcProtocol.NONE,
        val warnings: List<String> = emptyList(),
    ) : NfcReadResult()

    data class Failure(
        val error: InternalNfcError,
        val warnings: List<String> = emptyList(),
    ) : NfcReadResult()
}
