/*
 * Holds three MRZ fields. The dates are YYMMDD strings, and nothing here checks their format.
 */
package com.jalterex.nfc.internal.api

data class Mrz(
    val documentNumber: String,
    val dateOfBirthYYMMDD: String,
    val dateOfExpiryYYMMDD: String
)
