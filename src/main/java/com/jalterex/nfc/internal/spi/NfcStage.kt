package com.jalterex.nfc.internal.spi

/**
 * Lifecycle stages for observing progress of an NFC read operation.
 */
enum class NfcStage {
  /** About to establish a tag/card connection. */
  CONNECTING,
  /** Authentication handshake has started. */
  AUTH_START,
  /** Application-level APDUs are being executed. */
  READING,
  /** The entire operation completed successfully. */
  COMPLETED
}
