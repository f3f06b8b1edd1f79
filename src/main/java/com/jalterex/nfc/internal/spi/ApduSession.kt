package com.jalterex.nfc.internal.spi

/**
 * Thin interface representing an open card connection that can provide APDU transports.
 * This abstracts away how a tag/card is obtained (NFC enumeration, adapters, etc.).
 */
interface ApduSession : ApduTransportProvider {
  /** Connect the underlying card link if needed. */
  fun connect()
  /** Disconnect the underlying card link. */
  fun disconnect()
}
