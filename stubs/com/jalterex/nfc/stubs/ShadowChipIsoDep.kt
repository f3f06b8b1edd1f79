/*
 * Stands in for the radio link to an ICAO 9303 passport chip: a Robolectric shadow of IsoDep whose
 * transceive hands each command APDU to the PassportChip in the field and returns its answer. With
 * no chip in the field it throws TagLostException, as Android does.
 */
package com.jalterex.nfc.stubs

import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ShadowChipIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray =
        (chipInField ?: throw TagLostException("Tag was lost.")).transceive(data)

    companion object {
        @Volatile
        @JvmStatic
        var chipInField: PassportChip? = null
    }
}
