/*
 * Holds data-group strings keyed by type, reading duration and protocol used.
 */
package com.jalterex.nfc

data class NFCReadingResult(
    val dataGroups: Map<DataGroupType, String>,
    val readingDuration: Double,
    val securityProtocolUsed: NFCSecurityProtocolUsed?,
)
