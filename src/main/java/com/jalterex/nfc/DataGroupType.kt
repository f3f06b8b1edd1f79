/*
 * Names the chip files a reading can request; allCases holds every entry.
 */
package com.jalterex.nfc

enum class DataGroupType {
    EF_CARD_ACCESS,
    EF_COM,
    EF_SOD,
    DG1,
    DG2,
    DG11,
    DG12,
    DG14,
    DG15,
    ;

    companion object {
        val allCases: Set<DataGroupType> = entries.toSet()
    }
}
