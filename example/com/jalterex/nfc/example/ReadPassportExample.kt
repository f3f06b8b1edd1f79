/*
 * The one short example: an app's part in a read, and no more. Robolectric is the Android host and
 * the stand-in passport chip in stubs/ is put into the field. Run it with the command in README.md.
 */
package com.jalterex.nfc.example

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.util.Base64
import com.jalterex.nfc.DataGroupType
import com.jalterex.nfc.NFCAccessKey
import com.jalterex.nfc.NFCDocumentType
import com.jalterex.nfc.NFCReadingConfiguration
import com.jalterex.nfc.NfcLogger
import com.jalterex.nfc.android.JalteRexNFC
import com.jalterex.nfc.stubs.PassportChip
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * Under Robolectric the device is an Activity plus NFC. Its shadows supply the hardware, the NFC
 * system feature and the enabled flag. ReaderJobsTest shows that with the flag off a read fails
 * with NfcDisabled, and with no hardware it fails with NotAvailable.
 */
@RunWith(RobolectricTestRunner::class)
class ReadPassportExample {
    @Test
    fun readPassport() {
        // The device: an Activity, NFC hardware, NFC switched on.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        shadowOf(adapter).setEnabled(true)

        // Each level prints one line to standard output. For warn and error the throwable is
        // appended, and it prints as null when none is given.
        JalteRexNFC.setLogger(object : NfcLogger {
            override fun debug(tag: String, message: String) = println("D/$tag: $message")
            override fun info(tag: String, message: String) = println("I/$tag: $message")
            override fun warn(tag: String, message: String, throwable: Throwable?) = println("W/$tag: $message $throwable")
            override fun error(tag: String, message: String, throwable: Throwable?) = println("E/$tag: $message $throwable")
        })
        // bind must come before createReader, which otherwise throws. The bound Activity's adapter
        // is the one that enters reader mode.
        JalteRexNFC.bind(activity)
        val reader = JalteRexNFC.createReader()

        // The chip laid on the phone below is built from this same MRZ, so the BAC key taken from
        // its document number and dates matches it. The chip also has a CAN, yet a Bac key still
        // reads it with BAC.
        val mrz = MRZInfo("P<", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "120415", "ZE184226B")
        val key = NFCAccessKey.Bac(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry)
        // startReading returns at once. The state and result callbacks fire only after a tag is
        // discovered, and under Robolectric they have already run by the time
        // dispatchTagDiscovered returns.
        reader.startReading(NFCReadingConfiguration(NFCDocumentType.PASSPORT, key), { state -> println("State: $state") }) { result ->
            result.onSuccess { read ->
                println("Protocol: ${read.securityProtocolUsed}, duration: ${read.readingDuration} s")
                read.dataGroups.forEach { (group, base64) -> println("$group: ${Base64.decode(base64, Base64.NO_WRAP).size} bytes") }
                // Each data group arrives as Base64 with no line breaks. Decoding DG1 and parsing
                // it gives back the MRZ the chip was built from. getValue throws if DG1 is missing
                // from the map.
                val dg1 = DG1File(Base64.decode(read.dataGroups.getValue(DataGroupType.DG1), Base64.NO_WRAP).inputStream())
                println("MRZ:\n${dg1.mrzInfo}")
            }.onFailure { error -> println("Failed: $error") }
        }
        // The passport is laid on the phone.
        shadowOf(adapter).dispatchTagDiscovered(PassportChip(mrz, can = "123456").putInField())

        // Unbinding ends the binding, and createReader throws again until the next bind.
        JalteRexNFC.unbind()
    }
}
