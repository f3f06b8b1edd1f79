/*
 * Platform check for whether NFC hardware is present and enabled.
 */
package com.jalterex.nfc.internal.spi

/**
 * Platform dependency that knows if NFC features are present/enabled.
 */
interface NfcPlatform {
  val isNfcAvailable: Boolean
}
