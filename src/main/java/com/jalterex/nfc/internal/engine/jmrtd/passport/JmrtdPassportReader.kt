/*
 * Adapts a JMRTD PassportService to the PassportReader interface by forwarding every call
 * unchanged to the wrapped service. The reader keeps no state of its own, so whether the channel
 * is open and what has been authenticated is exactly what the service holds.
 */
package com.jalterex.nfc.internal.engine.jmrtd.passport

import java.io.InputStream
import java.math.BigInteger
import java.security.spec.AlgorithmParameterSpec

import org.jmrtd.BACKeySpec
import org.jmrtd.PACEKeySpec
import org.jmrtd.PassportService

/**
 * Default [PassportReader] implementation backed by JMRTD's [PassportService].
 */
internal class JmrtdPassportReader(
    private val passportService: PassportService,
) : PassportReader {
    override fun open() {
        passportService.open()
    }

    override fun close() {
        passportService.close()
    }

    override fun isOpen(): Boolean {
        return passportService.isOpen
    }

    override fun doPACE(
        keySpec: PACEKeySpec,
        objectIdentifier: String,
        parameterSpec: AlgorithmParameterSpec?,
        parameterId: BigInteger?,
    ) {
        // The optional parameters are forwarded as given, nulls included.
        passportService.doPACE(keySpec, objectIdentifier, parameterSpec, parameterId)
    }

    override fun doBAC(bacKey: BACKeySpec) {
        passportService.doBAC(bacKey)
    }

    override fun sendSelectApplet(hasPACESucceeded: Boolean) {
        passportService.sendSelectApplet(hasPACESucceeded)
    }

    override fun getInputStream(
        fileId: Short,
        maxBlockSize: Int,
    ): InputStream {
        // maxBlockSize is forwarded untouched, so any range limits on it are whatever the service
        // enforces.
        return passportService.getInputStream(fileId, maxBlockSize)
    }
}
