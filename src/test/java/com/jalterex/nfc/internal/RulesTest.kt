/*
 * Plain JUnit checks of internal rules, with no Robolectric, Activity or chip. The key checks and
 * the two error mappers are called directly with hand-built inputs. FileReader is driven through a
 * local PassportReader whose only behaviour is per-file success or failure, wrapped in an
 * AuthenticationContext proxy, so retries and skips can be counted without card traffic. NfcLog's
 * logger and config are global, so quiet resets them after each test, and the log tests read back
 * the exact text lines produced.
 */
package com.jalterex.nfc.internal

import com.jalterex.nfc.NFCError
import com.jalterex.nfc.NfcLogConfig
import com.jalterex.nfc.NfcLogRedactionMode
import com.jalterex.nfc.NfcLogger
import com.jalterex.nfc.internal.api.Can
import com.jalterex.nfc.internal.api.Credentials
import com.jalterex.nfc.internal.api.InternalNfcError
import com.jalterex.nfc.internal.api.LdsFile
import com.jalterex.nfc.internal.api.Mrz
import com.jalterex.nfc.internal.api.NfcAuthMode
import com.jalterex.nfc.internal.api.Pin
import com.jalterex.nfc.internal.api.Puk
import com.jalterex.nfc.internal.api.ReadOptions
import com.jalterex.nfc.internal.api.ReadTimeouts
import com.jalterex.nfc.internal.engine.jmrtd.CancelledException
import com.jalterex.nfc.internal.engine.jmrtd.auth.AuthMethod
import com.jalterex.nfc.internal.engine.jmrtd.auth.AuthenticationContext
import com.jalterex.nfc.internal.engine.jmrtd.auth.AuthenticationResult
import com.jalterex.nfc.internal.engine.jmrtd.auth.InvalidAccessKeyException
import com.jalterex.nfc.internal.engine.jmrtd.auth.isValidKey
import com.jalterex.nfc.internal.engine.jmrtd.auth.toBacKey
import com.jalterex.nfc.internal.engine.jmrtd.auth.toPaceKey
import com.jalterex.nfc.internal.engine.jmrtd.error.NfcErrorMapper
import com.jalterex.nfc.internal.engine.jmrtd.file.FileReadResult
import com.jalterex.nfc.internal.engine.jmrtd.file.FileReader
import com.jalterex.nfc.internal.engine.jmrtd.passport.PassportReader
import com.jalterex.nfc.internal.logging.NfcLog
import com.jalterex.nfc.internal.spi.TagLostException
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.BACKeySpec
import org.jmrtd.CardServiceProtocolException
import org.jmrtd.PACEKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.lang.reflect.Proxy
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.TimeoutException
import com.jalterex.nfc.internal.android.NfcErrorMapper as PublicErrorMapper

/** The rules the jobs rest on: key checks, error mapping, file reading, time budgets, log lines. */
class RulesTest {
    /**
     * Dates are given as YYMMDD strings, matching the copy parameter names used below.
     */
    private val mrz = Mrz("L898902C3", "740812", "120415")

    @After
    fun quiet() {
        NfcLog.setLogger(null)
        NfcLog.setConfig(NfcLogConfig())
    }

    @Test
    fun isValidKeyAsksForWhatEachModeNeeds() {
        val all = Credentials(mrz = mrz, can = Can("123456"), pin = Pin("123456"), puk = Puk("1234567890"))
        // Every mode accepts full credentials and rejects an empty Credentials.
        NfcAuthMode.entries.forEach {
            assertTrue(it.name, all.isValidKey(it))
            assertFalse(it.name, Credentials().isValidKey(it))
        }
        // PACE_MRZ takes a CAN as well, but only a well-formed one.
        assertTrue(Credentials(mrz = mrz).isValidKey(NfcAuthMode.PACE_MRZ))
        // AUTO can authenticate with the CAN alone.
        assertTrue(Credentials(can = Can("123456")).isValidKey(NfcAuthMode.AUTO))
        // A malformed CAN makes PACE_MRZ reject the key even though the MRZ alone would pass.
        assertFalse(Credentials(mrz = mrz, can = Can("12345")).isValidKey(NfcAuthMode.PACE_MRZ))
    }

    @Test
    fun canAndMrzMustBeWellFormed() {
        // Five and seven digits are rejected, as is a letter, while 123456 is accepted elsewhere
        // in these tests.
        listOf("12345", "1234567", "12a456").forEach { can ->
            assertThrows(InvalidAccessKeyException::class.java) { Can(can).toPaceKey() }
        }
        // A blank document number, a four-character birth date and a letter in the expiry date
        // each make toBacKey throw.
        listOf(mrz.copy(documentNumber = "  "), mrz.copy(dateOfBirthYYMMDD = "7408"), mrz.copy(dateOfExpiryYYMMDD = "12041A"))
            .forEach { bad -> assertThrows(InvalidAccessKeyException::class.java) { bad.toBacKey() } }
    }

    @Test
    fun engineErrorsMapByCauseChainWithCancellationFirst() {
        val lost = TagLostException("lost")
        // A cancellation anywhere in the cause chain wins over tag loss, and an
        // InterruptedException cause counts as a cancellation too.
        assertEquals(InternalNfcError.UserCancelled, NfcErrorMapper.mapError(TagLostException("lost", CancelledException("stop"))))
        assertEquals(InternalNfcError.UserCancelled, NfcErrorMapper.mapError(IOException(InterruptedException())))
        assertEquals(InternalNfcError.ConnectionLost, NfcErrorMapper.mapError(CardServiceException("read", lost)))
        // The stale-tag text on the outer IOException with a SecurityException cause counts as a
        // lost connection.
        assertEquals(InternalNfcError.ConnectionLost, NfcErrorMapper.mapError(IOException("Tag 04A1 is out of date", SecurityException())))
        // The stale-tag message may sit on the wrapped SecurityException itself.
        assertEquals(InternalNfcError.ConnectionLost, NfcErrorMapper.mapError(CardServiceException("read", SecurityException("Tag 04A1 is out of date"))))
        // A SecurityException without that text is a plain ReadingFailed, which carries the outer
        // exception.
        val denied = IOException("read", SecurityException("denied"))
        assertEquals(InternalNfcError.ReadingFailed(denied), NfcErrorMapper.mapError(denied))
        val protocol = CardServiceException("pace", CardServiceProtocolException("step 4", 4))
        // A CardServiceProtocolException in the chain gives AuthenticationFailed, which holds the
        // outer exception rather than the protocol one.
        assertEquals(InternalNfcError.AuthenticationFailed(protocol), NfcErrorMapper.mapError(protocol))
        assertEquals(InternalNfcError.Timeout, NfcErrorMapper.mapError(TimeoutException()))
        assertEquals(InternalNfcError.InvalidAccessKey, NfcErrorMapper.mapError(InvalidAccessKeyException("can")))
        val other = IllegalStateException("x")
        // Anything unrecognised becomes Unknown, which carries the exception unchanged.
        assertEquals(InternalNfcError.Unknown(other), NfcErrorMapper.mapError(other))
    }

    @Test
    fun publicErrorsKeepAnUnderlyingNfcError() {
        val timeout = NFCError.Timeout()
        // An NFCError held as the cause is returned as the same instance rather than wrapped
        // again.
        assertSame(timeout, PublicErrorMapper.toPublic(InternalNfcError.AuthenticationFailed(timeout)))
        val io = IOException()
        // ReadingFailed keeps the IOException, and equal wrappers around the same cause compare
        // equal.
        assertEquals(NFCError.ReadingFailed(io), PublicErrorMapper.toPublic(InternalNfcError.ReadingFailed(io)))
        assertTrue(PublicErrorMapper.toPublic(InternalNfcError.ConnectionLost) is NFCError.ConnectionLost)
    }

    /** Reads DG1 and DG2 through a reader whose DG2 fails as given; attempts collects every file id asked for. */
    private fun readFiles(
        dg2Failure: Exception?,
        allowPartial: Boolean,
        retries: Int = 0,
        attempts: MutableList<Short> = mutableListOf(),
    ): FileReadResult {
        // Every call but getInputStream does nothing. getInputStream records the file id, throws
        // the given failure for DG2, and otherwise returns one byte, the id's low byte.
        val reader = object : PassportReader {
            override fun open() = Unit
            override fun close() = Unit
            override fun isOpen() = true
            override fun doPACE(keySpec: PACEKeySpec, objectIdentifier: String, parameterSpec: AlgorithmParameterSpec?, parameterId: BigInteger?) = Unit
            override fun doBAC(bacKey: BACKeySpec) = Unit
            override fun sendSelectApplet(hasPACESucceeded: Boolean) = Unit
            override fun getInputStream(fileId: Short, maxBlockSize: Int): InputStream {
                attempts += fileId
                if (fileId == DG2_FID && dg2Failure != null) throw dg2Failure
                return byteArrayOf(fileId.toByte()).inputStream()
            }
        }
        // Only the reader and the guard check are asked for.
        val context = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AuthenticationContext::class.java)) { _, method, _ ->
            if (method.name == "getPassportReader") reader else null
        } as AuthenticationContext
        val options = ReadOptions(
            files = setOf(LdsFile.DG1, LdsFile.DG2),
            allowPartialRead = allowPartial,
            maxSecureMessagingRetries = retries,
        )
        // Files are asked for in the order DG1 then DG2, as the recorded attempts show.
        return FileReader().readRequestedFiles(context, AuthenticationResult(AuthMethod.BAC, true), options)
    }

    @Test
    fun fileReaderSkipsFailedFilesOnlyWhenPartialReadsAreAllowed() {
        val broken = CardServiceException("not found", 0x6A82)
        val partial = readFiles(broken, allowPartial = true)
        assertEquals(setOf(LdsFile.DG1), partial.dataGroups.keys)
        // A skipped file leaves one warning of the form "Failed to read DG2: <simple class name>
        // <message>".
        assertEquals(listOf("Failed to read DG2: CardServiceException ${broken.message}"), partial.warnings)
        // Without partial reads, the very exception the reader threw reaches the caller.
        assertSame(broken, runCatching { readFiles(broken, allowPartial = false) }.exceptionOrNull())
        // Tag loss, cancellation and timeout end the whole read all the same.
        listOf(IOException(TagLostException()), CancelledException("stop"), TimeoutException()).forEach { fatal ->
            assertSame(fatal, runCatching { readFiles(fatal, allowPartial = true) }.exceptionOrNull())
        }
    }

    @Test
    fun fileReaderRetriesAFileUpToTheLimit() {
        val attempts = mutableListOf<Short>()
        // With 2 retries DG2 is tried 1 + 2 = 3 times. DG1 succeeds on its first attempt and is
        // read once.
        runCatching { readFiles(IOException(), allowPartial = false, retries = 2, attempts = attempts) }
        assertEquals(listOf(DG1_FID, DG2_FID, DG2_FID, DG2_FID), attempts)
    }

    @Test
    fun timeoutsFitTheRemainingBudget() {
        // A negative budget of -5 gives 1 ms for both values. A budget of 3,000 gives 3,000 for
        // both. A budget of 25,000 keeps 25,000 as the total but gives 10,000 per transceive.
        assertEquals(ReadTimeouts(transceiveMillis = 1, totalMillis = 1), ReadTimeouts.forRemainingBudget(-5))
        assertEquals(ReadTimeouts(transceiveMillis = 3_000, totalMillis = 3_000), ReadTimeouts.forRemainingBudget(3_000))
        assertEquals(ReadTimeouts(transceiveMillis = 10_000, totalMillis = 25_000), ReadTimeouts.forRemainingBudget(25_000))
    }

    @Test
    fun logLinesCapFieldsAndCutLongValues() {
        val lines = mutableListOf<String>()
        NfcLog.setLogger(object : NfcLogger {
            override fun debug(tag: String, message: String) { lines += message }
            override fun info(tag: String, message: String) { lines += message }
            override fun warn(tag: String, message: String, throwable: Throwable?) { lines += message }
            override fun error(tag: String, message: String, throwable: Throwable?) { lines += message }
        })
        NfcLog.setConfig(NfcLogConfig(redactionMode = NfcLogRedactionMode.NONE))
        // The 23 keys go in from k22 down to k00, yet the line lists k00 to k19 and then
        // "...(+3)". Fields are thus sorted by key, and at most 20 are shown, with a count of the
        // rest.
        val many = (22 downTo 0).associate { "k%02d".format(it) to it }
        NfcLog.info("T", "m", "e", many)
        // The template fills in the value first, and format then pads the key, giving k00=0
        // through k19=19.
        val shown = (0 until 20).joinToString(", ") { "k%02d=$it".format(it) }
        assertEquals("m | event=e | fields={$shown, ...(+3)}", lines.last())

        // With redaction off, the 250-character string is cut to 200 characters followed by "...",
        // while byte arrays and lists show only their size.
        NfcLog.info("T", "m", fields = mapOf("long" to "x".repeat(250), "raw" to ByteArray(16), "list" to listOf(1, 2)))
        assertEquals("m | fields={list=[size=2], long=${"x".repeat(200)}..., raw=[bytes=16]}", lines.last())
        NfcLog.setConfig(NfcLogConfig())
        // The default config redacts a byte array but still shows its length.
        NfcLog.info("T", "m", fields = mapOf("raw" to ByteArray(16)))
        assertEquals("m | fields={raw=[REDACTED:16 bytes]}", lines.last())
    }

    private companion object {
        /**
         * These are the file ids the local reader receives for DG1 and DG2.
         */
        const val DG1_FID: Short = 0x0101
        const val DG2_FID: Short = 0x0102
    }
}
