/*
 * Creates the Android SDK from a config, using the engine factory it supplies or a JMRTD-based
 * default, and wraps the created engine in AndroidNfcSdk.
 */
package com.jalterex.nfc.internal.android

import com.jalterex.nfc.internal.engine.jmrtd.JmrtdNfcEngineFactory
import com.jalterex.nfc.internal.spi.NfcEngineFactory
import com.jalterex.nfc.internal.spi.NfcSdk
import com.jalterex.nfc.internal.spi.NfcSdkConfig

/**
 * Android entry point for creating the NFC SDK with default wiring.
 */
object NfcSdkAndroid {
    fun create(config: NfcSdkConfig = NfcSdkConfig()): NfcSdk {
        val factory: NfcEngineFactory = config.engineFactory ?: JmrtdNfcEngineFactory()
        return AndroidNfcSdk(factory.create())
    }
}
