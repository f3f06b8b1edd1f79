/*
 * Hands out a fresh JmrtdNfcEngine on every create call, so engines share no instance.
 */
package com.jalterex.nfc.internal.engine.jmrtd

import com.jalterex.nfc.internal.spi.NfcEngine
import com.jalterex.nfc.internal.spi.NfcEngineFactory

class JmrtdNfcEngineFactory : NfcEngineFactory {
    override fun create(): NfcEngine {
        return JmrtdNfcEngine()
    }
}
