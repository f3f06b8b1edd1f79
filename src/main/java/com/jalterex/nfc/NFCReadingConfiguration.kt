/*
 * Bundles document type, access key and options; by default every data group is read.
 */
package com.jalterex.nfc

data class NFCReadingConfiguration(
    val documentType: NFCDocumentType,
    val accessKey: NFCAccessKey,
    val timeout: Double = 60.0,
    val dataGroupsToRead: Set<DataGroupType> = DataGroupType.allCases,
)
