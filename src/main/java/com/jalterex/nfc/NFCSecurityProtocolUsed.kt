/*
 * Names the access protocol a read used, with NONE for none.
 */
package com.jalterex.nfc

enum class NFCSecurityProtocolUsed {
    PACE_CAN,
    PACE_MRZ,
    BAC,
    NONE,
}
