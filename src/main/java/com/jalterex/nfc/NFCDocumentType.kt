/*
 * Kinds of document a reading configuration can name, including UNKNOWN.
 */
package com.jalterex.nfc

enum class NFCDocumentType {
    PASSPORT,
    EID_CARD,
    RESIDENCE_PERMIT,
    UNKNOWN,
}
