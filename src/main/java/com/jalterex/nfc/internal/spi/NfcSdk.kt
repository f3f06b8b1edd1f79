package com.jalterex.nfc.internal.spi

import com.jalterex.nfc.internal.api.NfcReadRequest
import com.jalterex.nfc.internal.api.NfcReadResult

/**
 * Entry point for high-level NFC reads.
 *
 * Provides a single [read] API that callers use regardless of card/engine.
 */
interface NfcSdk {
  /**
   * Reads against the given [session] honoring [request].
   *
   * @param session Open session vending APDU transports.
   * @param request Data describing what to read.
   * @param observer Optional progress callback (stage transitions).
   */
  fun read(
    session: ApduSession,
    request: NfcReadRequest,
    observer: NfcObserver? = null
  ): NfcReadResult
}
