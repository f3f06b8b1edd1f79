package com.jalterex.nfc.internal.spi

/**
 * Configuration for wiring the SDK.
 */
data class NfcSdkConfig(
  val engineFactory: NfcEngineFactory? = null
)
