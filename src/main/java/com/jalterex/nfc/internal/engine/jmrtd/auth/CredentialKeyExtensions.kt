/*
 * Turns the caller's credentials into JMRTD access keys and throws InvalidAccessKeyException when
 * a value fails the local format checks or the library rejects it. The BAC key built from the MRZ
 * is also the input for PACE(MRZ) in the strategies. isValidKey runs the same conversions only to
 * report whether the credentials needed by an auth mode convert without error.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

import com.jalterex.nfc.internal.api.Can
import com.jalterex.nfc.internal.api.Credentials
import com.jalterex.nfc.internal.api.Mrz
import com.jalterex.nfc.internal.api.NfcAuthMode
import com.jalterex.nfc.internal.api.Pin
import com.jalterex.nfc.internal.api.Puk

/**
 * Converts the MRZ into a BAC access key, validating the document number and the YYMMDD dates.
 */
internal fun Mrz.toBacKey(): org.jmrtd.BACKeySpec {
    // A document number of only spaces counts as blank and is rejected here, before the library
    // sees it.
    if (this.documentNumber.isBlank())
        throw InvalidAccessKeyException("BAC document number is blank")

    // Both dates must be exactly six digit characters: "900115" passes, while "9001" fails on
    // length and "90011A" fails on the digit check.
    if (this.dateOfBirthYYMMDD.length != 6 || !this.dateOfBirthYYMMDD.all { it.isDigit() })
        throw InvalidAccessKeyException("BAC date of birth format is wrong")

    if (this.dateOfExpiryYYMMDD.length != 6 || !dateOfExpiryYYMMDD.all { it.isDigit() })
        throw InvalidAccessKeyException("BAC date of expiry format is wrong")

    return org.jmrtd.BACKey(
        /* documentNumber = */ this.documentNumber,
        /* dateOfBirth = */ this.dateOfBirthYYMMDD,
        /* dateOfExpiry = */ this.dateOfExpiryYYMMDD
    )
}

/**
 * Converts the PIN into a PACE access key.
 */
internal fun Pin.toPaceKey(): org.jmrtd.PACEKeySpec {
    return try {
        // An IllegalArgumentException from the library is rethrown as InvalidAccessKeyException,
        // so callers handle one exception type for every credential kind.
        org.jmrtd.PACEKeySpec.createPINKey(/* pin = */ this.value)
    } catch (e: IllegalArgumentException) {
        throw InvalidAccessKeyException("PACE(PIN) invalid PIN access key")
    }
}

/**
 * Converts the PUK into a PACE access key.
 */
internal fun Puk.toPaceKey(): org.jmrtd.PACEKeySpec {
    return try {
        org.jmrtd.PACEKeySpec.createPUKKey(/* puk = */ this.value)
    } catch (e: IllegalArgumentException) {
        throw InvalidAccessKeyException("PACE(PUK) invalid PUK access key")
    }
}

/**
 * Converts the CAN, which must be 6 digits, into a PACE access key.
 */
internal fun Can.toPaceKey(): org.jmrtd.PACEKeySpec {
    // Checked before the library call, so a CAN such as "12345" or "12a456" fails here with this
    // specific message.
    if (this.value.length != 6 || !this.value.all { it.isDigit() })
        throw InvalidAccessKeyException("CAN must be a 6 digits code")

    return try {
        org.jmrtd.PACEKeySpec.createCANKey(/* can = */ this.value)
    } catch (e: IllegalArgumentException) {
        throw InvalidAccessKeyException("PACE(CAN) invalid CAN access key")
    }
}

/**
 * Returns true if the keys required by [authMode] are valid
 */
internal fun Credentials.isValidKey(
    authMode: NfcAuthMode
): Boolean {
    // Any exception gives false and the built keys are thrown away. That includes the
    // NullPointerException from !! when the credential a mode needs is null, and the
    // IllegalArgumentException from require when AUTO has neither.
    return try {
        when (authMode) {
            NfcAuthMode.AUTO -> {
                // Either credential is enough, as AUTO tries the CAN and then the MRZ; each one
                // that is present must convert.
                require(this.can != null || this.mrz != null)
                this.can?.toPaceKey()
                this.mrz?.toBacKey()
            }
            NfcAuthMode.PACE_CAN -> this.can!!.toPaceKey()
            NfcAuthMode.PACE_MRZ -> {
                this.mrz!!.toBacKey()
                // CAN is optional in this mode: a null CAN is skipped by the safe call, and only a
                // CAN that is present must also convert.
                this.can?.toPaceKey()
            }
            NfcAuthMode.PACE_PIN -> this.pin!!.toPaceKey()
            NfcAuthMode.PACE_PUK -> this.puk!!.toPaceKey()
            NfcAuthMode.BAC -> {
                this.mrz!!.toBacKey()
            }
        }
        true
    } catch (ex: Exception) {
        false
    }
}
