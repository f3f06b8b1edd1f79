/*
 * Judges NFC availability by the default adapter alone: true when the device has one, even if it
 * is switched off.
 */
package com.jalterex.nfc.internal.android

import android.content.Context
import android.nfc.NfcAdapter
import com.jalterex.nfc.internal.spi.NfcPlatform

class AndroidNfcPlatform(
    private val context: Context
) : NfcPlatform {
    override val isNfcAvailable: Boolean
        get() {
            // Check if NfcAdapter is available
            val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
            return nfcAdapter != null
        }
}
