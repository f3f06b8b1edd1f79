/*
 * Sealed choice of chip access credentials: either three document fields or a single can string.
 */
package com.jalterex.nfc

sealed class NFCAccessKey {
    data class Bac(
        val passportNumber: String,
        val dateOfBirth: String,
        val dateOfExpiry: String,
    ) : NFCAccessKey()

    data class Pace(val can: String) : NFCAccessKey()
    data class PaceMrz(
        val passportNumber: String,
        val dateOfBirth: String,
        val dateOfExpiry: String,
    ) : NFCAccessKey()

    /**
     * Has the same fields as PaceMrz, so callers can tell the two apart only by type.
     */
    data class PaceMrzStrict(
        val passportNumber: String,
        val dateOfBirth: String,
        val dateOfExpiry: String,
    ) : NFCAccessKey()
}
