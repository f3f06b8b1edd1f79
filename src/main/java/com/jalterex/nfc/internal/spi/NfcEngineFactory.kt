/*
 * Creates NfcEngine instances; NfcSdkConfig holds an optional factory, defaulting null.
 */
package com.jalterex.nfc.internal.spi

interface NfcEngineFactory {
  /**
   * Create an engine instance.
   */
  fun create(): NfcEngine
}
