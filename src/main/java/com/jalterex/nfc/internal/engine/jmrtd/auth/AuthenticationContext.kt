/*
 * Defines the operations that strategies call to authenticate a chip. Each attempt method returns
 * true on success, so a caller can fall back to another method. The context also exposes the
 * reader, the credentials and the options that strategies draw keys and policy from.
 */
package com.jalterex.nfc.internal.engine.jmrtd.auth

import com.jalterex.nfc.internal.api.Credentials
import com.jalterex.nfc.internal.api.Mrz
import com.jalterex.nfc.internal.api.ReadOptions
import com.jalterex.nfc.internal.engine.jmrtd.passport.PassportReader
import org.jmrtd.PACEKeySpec
import org.jmrtd.lds.PACEInfo

internal interface AuthenticationContext {
    val passportReader: PassportReader
    val credentials: Credentials
    val options: ReadOptions

    fun tryPace(keySpec: PACEKeySpec, paceInfos: List<PACEInfo>): Boolean
    fun tryBac(mrz: Mrz): Boolean
    fun readPaceInfosSafely(): List<PACEInfo>
    fun isAnyAuthSupported(): Boolean
    fun checkGuard()
}
