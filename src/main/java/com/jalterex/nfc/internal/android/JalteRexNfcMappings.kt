/*
 * Translates between the public NFC types and the internal reader API in both directions. An
 * access key becomes an AuthConfig (credentials, auth mode and fallback flag), and a requested
 * data-group set becomes a set of LDS files. A successful read result comes back as a public
 * result with Base64 payloads and the protocol used, and reader stages become public reading
 * states. Every `when` is exhaustive over its enum or sealed type, so adding a case to either side
 * stops compilation until the matching branch is written here.
 */
package com.jalterex.nfc.internal.android

import android.util.Base64
import com.jalterex.nfc.DataGroupType
import com.jalterex.nfc.NFCAccessKey
import com.jalterex.nfc.NFCReadingResult
import com.jalterex.nfc.NFCReadingState
import com.jalterex.nfc.NFCSecurityProtocolUsed
import com.jalterex.nfc.internal.api.Can
import com.jalterex.nfc.internal.api.Credentials
import com.jalterex.nfc.internal.api.LdsFile
import com.jalterex.nfc.internal.api.Mrz
import com.jalterex.nfc.internal.api.NfcAuthMode
import com.jalterex.nfc.internal.api.NfcProtocol
import com.jalterex.nfc.internal.api.NfcReadResult
import com.jalterex.nfc.internal.spi.NfcStage

/**
 * Only PaceMrz sets allowBacFallback to true; Bac, Pace and PaceMrzStrict all pin one auth mode.
 * PaceMrz and PaceMrzStrict build identical credentials and the same PACE_MRZ mode, so the
 * fallback flag is their only difference.
 */
internal fun NFCAccessKey.toAuthConfig(): AuthConfig = when (this) {
    is NFCAccessKey.Bac -> AuthConfig(
        credentials = Credentials(mrz = toMrz()),
        authMode = NfcAuthMode.BAC,
        allowBacFallback = false,
    )

    is NFCAccessKey.Pace -> AuthConfig(
        credentials = Credentials(can = Can(can)),
        authMode = NfcAuthMode.PACE_CAN,
        allowBacFallback = false,
    )

    is NFCAccessKey.PaceMrz -> AuthConfig(
        credentials = Credentials(mrz = toMrz()),
        authMode = NfcAuthMode.PACE_MRZ,
        allowBacFallback = true,
    )

    is NFCAccessKey.PaceMrzStrict -> AuthConfig(
        credentials = Credentials(mrz = toMrz()),
        authMode = NfcAuthMode.PACE_MRZ,
        allowBacFallback = false,
    )
}

/**
 * The three MRZ-bearing variants each get their own builder that copies passportNumber into
 * documentNumber and passes both dates through unchanged.
 */
private fun NFCAccessKey.Bac.toMrz() = Mrz(
    documentNumber = passportNumber,
    dateOfBirthYYMMDD = dateOfBirth,
    dateOfExpiryYYMMDD = dateOfExpiry,
)

private fun NFCAccessKey.PaceMrz.toMrz() = Mrz(
    documentNumber = passportNumber,
    dateOfBirthYYMMDD = dateOfBirth,
    dateOfExpiryYYMMDD = dateOfExpiry,
)

private fun NFCAccessKey.PaceMrzStrict.toMrz() = Mrz(
    documentNumber = passportNumber,
    dateOfBirthYYMMDD = dateOfBirth,
    dateOfExpiryYYMMDD = dateOfExpiry,
)

/**
 * The mapping is one-to-one, so the result has the same size as the input.
 */
internal fun Set<DataGroupType>.toLdsFiles(): Set<LdsFile> =
    map { it.toLdsFile() }.toSet()

/**
 * This must stay the exact inverse of toDataGroupType, or requested files and returned keys will
 * not line up.
 */
private fun DataGroupType.toLdsFile(): LdsFile = when (this) {
    DataGroupType.EF_CARD_ACCESS -> LdsFile.EF_CARD_ACCESS
    DataGroupType.EF_COM -> LdsFile.EF_COM
    DataGroupType.EF_SOD -> LdsFile.EF_SOD
    DataGroupType.DG1 -> LdsFile.DG1
    DataGroupType.DG2 -> LdsFile.DG2
    DataGroupType.DG11 -> LdsFile.DG11
    DataGroupType.DG12 -> LdsFile.DG12
    DataGroupType.DG14 -> LdsFile.DG14
    DataGroupType.DG15 -> LdsFile.DG15
}

/**
 * NO_WRAP keeps each Base64 value free of line breaks. The caller measures the duration and passes
 * it in.
 */
internal fun NfcReadResult.Success.toUnifiedResult(readingDurationSeconds: Double): NFCReadingResult {
    val data = dataGroups.mapKeys { it.key.toDataGroupType() }
        .mapValues { Base64.encodeToString(it.value, Base64.NO_WRAP) }
    return NFCReadingResult(
        dataGroups = data,
        readingDuration = readingDurationSeconds,
        securityProtocolUsed = protocol.toSecurityProtocol(),
    )
}

private fun LdsFile.toDataGroupType(): DataGroupType = when (this) {
    LdsFile.EF_CARD_ACCESS -> DataGroupType.EF_CARD_ACCESS
    LdsFile.EF_COM -> DataGroupType.EF_COM
    LdsFile.EF_SOD -> DataGroupType.EF_SOD
    LdsFile.DG1 -> DataGroupType.DG1
    LdsFile.DG2 -> DataGroupType.DG2
    LdsFile.DG11 -> DataGroupType.DG11
    LdsFile.DG12 -> DataGroupType.DG12
    LdsFile.DG14 -> DataGroupType.DG14
    LdsFile.DG15 -> DataGroupType.DG15
}

/**
 * NONE maps to null, so the result reports no protocol at all.
 */
private fun NfcProtocol.toSecurityProtocol(): NFCSecurityProtocolUsed? = when (this) {
    NfcProtocol.NONE -> null
    NfcProtocol.BAC -> NFCSecurityProtocolUsed.BAC
    NfcProtocol.PACE_CAN -> NFCSecurityProtocolUsed.PACE_CAN
    NfcProtocol.PACE_MRZ -> NFCSecurityProtocolUsed.PACE_MRZ
    NfcProtocol.PACE_PIN -> NFCSecurityProtocolUsed.NONE
    NfcProtocol.PACE_PUK -> NFCSecurityProtocolUsed.NONE
}

/**
 * progress only reaches the Reading state; the other stages ignore it.
 */
internal fun NfcStage.toReadingState(progress: Double? = null): NFCReadingState = when (this) {
    NfcStage.CONNECTING -> NFCReadingState.Searching
    NfcStage.AUTH_START -> NFCReadingState.Authenticating
    NfcStage.READING -> NFCReadingState.Reading(progress = progress)
    NfcStage.COMPLETED -> NFCReadingState.Success
}
