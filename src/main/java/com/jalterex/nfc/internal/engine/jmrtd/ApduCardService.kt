/*
 * Adapts an ApduTransport to the SCUBA CardService contract so JMRTD's PassportService can
 * exchange APDUs over it: open connects only when the transport is not already connected, transmit
 * wraps the raw response bytes, and close always disconnects.
 */
package com.jalterex.nfc.internal.engine.jmrtd

import com.jalterex.nfc.internal.spi.ApduTransport
import com.jalterex.nfc.internal.spi.TagLostException
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU

/**
 * A simple CardService that delegates APDU exchange to an ApduTransport.
 *
 * This allows using PassportService with any transport implementation.
 */
internal class ApduCardService(
    private val transport: ApduTransport
) : CardService() {

    override fun open() {
        if (!transport.isConnected) {
            transport.connect()
        }
        state = SESSION_STARTED_STATE
    }

    override fun isOpen(): Boolean = transport.isConnected

    override fun transmit(commandAPDU: CommandAPDU): ResponseAPDU {
        val data = transport.transceive(commandAPDU.bytes)
        return ResponseAPDU(data)
    }

    /**
     * Always returns an empty array, so callers never get ATR bytes from this service.
     */
    override fun getATR(): ByteArray = ByteArray(0)

    override fun close() {
        transport.disconnect()
        state = SESSION_STOPPED_STATE
    }

    /**
     * Only a TagLostException counts as a lost connection; every other exception is reported as
     * unrelated to the connection.
     */
    override fun isConnectionLost(e: Exception): Boolean {
        return e is TagLostException
    }
}
