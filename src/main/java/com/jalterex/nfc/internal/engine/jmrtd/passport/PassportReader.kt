/*
 * Declares the passport operations the engine relies on: opening and closing the channel, PACE or
 * BAC access, applet selection and file streams. Engine code can then depend on this interface
 * instead of the JMRTD service itself.
 */
package com.jalterex.nfc.internal.engine.jmrtd.passport

import java.io.InputStream
import java.math.BigInteger
import java.security.spec.AlgorithmParameterSpec

import org.jmrtd.BACKeySpec
import org.jmrtd.PACEKeySpec

/**
 * Abstraction over the JMRTD passport service.
 */
internal interface PassportReader {
    fun open()

    fun close()

    /**
     * Whether APDU channel is opened
     */
    fun isOpen(): Boolean

    fun doPACE(
        keySpec: PACEKeySpec,
        objectIdentifier: String,
        parameterSpec: AlgorithmParameterSpec?,
        parameterId: BigInteger?,
    )

    fun doBAC(bacKey: BACKeySpec)

    /**
     * The flag reports whether PACE succeeded before the applet is selected.
     */
    fun sendSelectApplet(hasPACESucceeded: Boolean)

    /**
     * Read passport file data stream, consistent with JMRTD PassportService.getInputStream signature
     */
    fun getInputStream(
        fileId: Short,
        maxBlockSize: Int,
    ): InputStream
}
