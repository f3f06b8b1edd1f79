/*
 * Defines how an open session hands out APDU transports, selected per ReadOptions.
 */
package com.jalterex.nfc.internal.spi

import com.jalterex.nfc.internal.api.ReadOptions

/**
 * Provider that vends APDU transports suitable for the engine.
 */
interface ApduTransportProvider {
  fun apduTransport(options: ReadOptions): ApduTransport
}
