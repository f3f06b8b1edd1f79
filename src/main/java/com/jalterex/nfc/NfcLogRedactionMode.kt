/*
 * Chooses NONE or SAFE redaction; NfcLogConfig defaults to SAFE.
 */
package com.jalterex.nfc

enum class NfcLogRedactionMode {
    NONE,
    SAFE,
}
