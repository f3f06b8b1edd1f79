package com.jalterex.nfc.internal.spi

import com.jalterex.nfc.internal.api.NfcReadRequest
import com.jalterex.nfc.internal.api.NfcReadResult

/**
 * Engine SPI: implement to plug in a concrete NFC engine.
 *
 * Implementors should:
 * - Stop reading as soon as [NfcReadRequest] criteria are met
 * - Use [observer] to emit stage/progress updates when available
 */
interface NfcEngine {
  /**
   * Executes an NFC read against the provided APDU [session].
   *
   * @param session open session providing APDU transports
   * @param request desired output
   * @param observer optional observer to receive progress updates
   * @return populated output if completed successfully
   */
  fun read(
    session: ApduSession,
    request: NfcReadRequest,
    observer: NfcObserver? = null
  ): NfcReadResult
}
