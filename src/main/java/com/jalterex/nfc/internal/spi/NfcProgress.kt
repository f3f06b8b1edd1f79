package com.jalterex.nfc.internal.spi

/** Generic progress payload that engines can emit during a read. */
data class NfcProgress(
  val stage: NfcStage,
  val message: String? = null,
  val percent: Double? = null
)
