/*
 * Single-method callback, usable as a lambda, receiving engine progress reports.
 */
package com.jalterex.nfc.internal.spi

fun interface NfcObserver {
  /**
   * Called with progress reports emitted by the engine.
   */
  fun onProgress(progress: NfcProgress)
}
