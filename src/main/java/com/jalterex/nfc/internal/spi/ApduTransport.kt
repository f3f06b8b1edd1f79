package com.jalterex.nfc.internal.spi

/**
 * Minimal APDU transport surface the engine uses for exchange.
 */
interface ApduTransport {
  /** Establish the transport connection. */
  fun connect()
  /** ISO-DEP like transceive. */
  fun transceive(commandApdu: ByteArray): ByteArray
  /** Close the transport if open. */
  fun disconnect()
  /** Whether currently connected. */
  val isConnected: Boolean
}
