/*
 * Drives the public JalteRexNFC API end to end under Robolectric, with a PassportChip dispatched
 * as the discovered tag. Before each test, turnNfcOn builds an Activity and switches its adapter
 * on. After each test, reset unbinds and puts back the logger and log config, because these are
 * set on JalteRexNFC itself and would otherwise carry into the next test. The read helper records
 * every state and result in a Run. Checks therefore compare the state list and the single result,
 * and assertFails ties the error class to a final Failed state that carries the same error. Most
 * tests count on the callbacks having run by the time dispatchTagDiscovered returns; one test
 * queues the executors instead and runs their tasks by hand.
 */
package com.jalterex.nfc

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.util.Base64
import com.jalterex.nfc.android.JalteRexNFC
import com.jalterex.nfc.internal.logging.NfcLog
import com.jalterex.nfc.stubs.PassportChip
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNfcAdapter
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** One test a job, each starting as an app does: bind, createReader, startReading. */
@RunWith(RobolectricTestRunner::class)
class ReaderJobsTest {
    /**
     * The chips are built from this MRZ, and each key below repeats its document number and dates,
     * so all of them authenticate against those chips.
     */
    private val mrz = MRZInfo("P<", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "120415", "ZE184226B")
    private val bac = NFCAccessKey.Bac("L898902C3", "740812", "120415")
    /**
     * PaceMrz and PaceMrzStrict take the same three values. The tests below show that only the
     * first falls back to BAC on a chip without PACE.
     */
    private val paceMrz = NFCAccessKey.PaceMrz("L898902C3", "740812", "120415")
    private val strict = NFCAccessKey.PaceMrzStrict("L898902C3", "740812", "120415")
    /**
     * A getter, so each use builds a new chip with its own session state. paceChip has a CAN and
     * so offers PACE; bacChip has none and speaks BAC only.
     */
    private val paceChip get() = PassportChip(mrz, can = "123456")
    private val bacChip get() = PassportChip(mrz)
    private lateinit var activity: Activity
    private lateinit var adapter: NfcAdapter

    /**
     * Collects one read's callbacks in arrival order, so a test can inspect them after the tag is
     * dispatched.
     */
    private class Run {
        val states = mutableListOf<NFCReadingState>()
        val results = mutableListOf<Result<NFCReadingResult>>()
        /**
         * single throws unless exactly one result arrived, and getOrThrow rethrows a failure.
         * Reading this property therefore also asserts one successful result.
         */
        val read get() = results.single().getOrThrow()
        /**
         * Null for a successful result; the cause for a failed one.
         */
        val error get() = results.single().exceptionOrNull()
    }

    @Before
    fun turnNfcOn() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        adapter = NfcAdapter.getDefaultAdapter(activity)
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun reset() {
        // Unbinding first ends any read still waiting, so no reader mode or callback leaks into
        // the next test.
        JalteRexNFC.unbind()
        JalteRexNFC.setLogger(null)
        JalteRexNFC.setLogConfig(NfcLogConfig())
    }

    /**
     * The timeout is in seconds: noTagBeforeTheDeadlineTimesOut passes 1.0 and sees the read fail
     * only after 1,001 ms of main looper time. DG1 alone is read unless groups says otherwise.
     */
    private fun config(key: NFCAccessKey, groups: Set<DataGroupType> = setOf(DataGroupType.DG1), timeout: Double = 60.0) =
        NFCReadingConfiguration(NFCDocumentType.PASSPORT, key, timeout, groups)

    /** Binds, starts a read and, when a chip is given, lays it on the phone. */
    private fun read(
        key: NFCAccessKey,
        chip: PassportChip? = paceChip,
        configuration: NFCReadingConfiguration = config(key),
        onState: (NFCReadingState) -> Unit = {},
    ): Run {
        JalteRexNFC.bind(activity)
        val run = Run()
        // Each state is recorded before onState runs. That lets a test act mid-read, as
        // tagFaultsEndTheReadWithTheirOwnErrors does by taking the chip out once Reading is
        // reported.
        JalteRexNFC.createReader().startReading(configuration, { run.states += it; onState(it) }) { run.results += it }
        // With no chip, the read stays in reader mode waiting, and the test decides what happens
        // next.
        chip?.let { shadowOf(adapter).dispatchTagDiscovered(it.putInField()) }
        return run
    }

    private fun assertFails(expected: Class<out NFCError>, run: Run) {
        assertEquals(expected, run.error?.javaClass)
        // This relies on Failed comparing equal when it holds the same error instance, and it
        // checks that Failed is the last state reported.
        assertEquals(NFCReadingState.Failed(run.error as NFCError), run.states.last())
    }

    @Test
    fun bindCreatesTheReaderAndUnbindOrRebindEndsIt() {
        val message = "Call JalteRexNFC.bind(activity) before using NFC operations."
        assertEquals(message, runCatching { JalteRexNFC.createReader() }.exceptionOrNull()?.message)
        // The first read waits with no tag. Binding a second time ends it with UserCancelled
        // rather than leaving it running.
        val first = read(bac, chip = null)
        JalteRexNFC.bind(activity)
        assertFails(NFCError.UserCancelled::class.java, first)
        JalteRexNFC.unbind()
        assertEquals(message, runCatching { JalteRexNFC.createReader() }.exceptionOrNull()?.message)
    }

    @Test
    fun nfcIsAvailableOnlyWhenBoundAndOn() {
        // Before bind this is false even though the adapter is on. After bind it follows the
        // adapter's enabled flag.
        assertFalse(JalteRexNFC.isNfcAvailable())
        JalteRexNFC.bind(activity)
        assertTrue(JalteRexNFC.isNfcAvailable())
        shadowOf(adapter).setEnabled(false)
        assertFalse(JalteRexNFC.isNfcAvailable())
    }

    @Test
    fun bacReadReportsStatesAndEveryGroupInBase64() {
        // Asks for every group at once, so the key set below must equal allCases exactly.
        val run = read(bac, configuration = config(bac, DataGroupType.allCases))
        // distinct drops repeated states, so the check is on the order in which each state first
        // appears.
        assertEquals(
            listOf(NFCReadingState.Searching, NFCReadingState.Authenticating, NFCReadingState.Reading(null), NFCReadingState.Success),
            run.states.distinct(),
        )
        assertEquals(NFCSecurityProtocolUsed.BAC, run.read.securityProtocolUsed)
        assertEquals(DataGroupType.allCases, run.read.dataGroups.keys)
        val dg1 = DG1File(Base64.decode(run.read.dataGroups[DataGroupType.DG1], Base64.NO_WRAP).inputStream())
        assertEquals(mrz, dg1.mrzInfo)
    }

    @Test
    fun readsOnlyTheChosenGroups() {
        val groups = setOf(DataGroupType.EF_COM, DataGroupType.DG14)
        // Only the requested groups come back; EF_COM and DG14 are read without DG1.
        assertEquals(groups, read(bac, configuration = config(bac, groups)).read.dataGroups.keys)
    }

    @Test
    fun canReadUsesPaceCan() {
        // The CAN matches the one paceChip was built with, so the read uses PACE with the CAN.
        assertEquals(NFCSecurityProtocolUsed.PACE_CAN, read(NFCAccessKey.Pace("123456")).read.securityProtocolUsed)
    }

    @Test
    fun paceMrzReadFallsBackToBacOnChipWithoutPace() {
        assertEquals(NFCSecurityProtocolUsed.PACE_MRZ, read(paceMrz).read.securityProtocolUsed)
        // bacChip has no CAN, so it offers no PACE, and the same PaceMrz key ends up using BAC.
        assertEquals(NFCSecurityProtocolUsed.BAC, read(paceMrz, bacChip).read.securityProtocolUsed)
    }

    @Test
    fun strictPaceMrzReadNeverFallsBack() {
        assertEquals(NFCSecurityProtocolUsed.PACE_MRZ, read(strict).read.securityProtocolUsed)
        // On the BAC-only chip the strict key does not fall back, and the read fails with
        // AuthenticationFailed.
        assertFails(NFCError.AuthenticationFailed::class.java, read(strict, bacChip))
    }

    @Test
    fun readRunsOnReadExecutorAndCallsBackOnCallbackExecutor() {
        JalteRexNFC.bind(activity)
        val reader = JalteRexNFC.createReader()
        val readTasks = ArrayDeque<Runnable>()
        val callbacks = ArrayDeque<Runnable>()
        val results = mutableListOf<Result<NFCReadingResult>>()
        // The two executors only queue tasks, so nothing runs until the test drains them. The read
        // executor takes the card work, and the callback executor delivers states and results.
        reader.startReading(config(bac), null, { results += it }, Executor(readTasks::add), Executor(callbacks::add))
        shadowOf(adapter).dispatchTagDiscovered(paceChip.putInField())
        // Discovery queues exactly one read task and runs none of the read inline.
        assertEquals(1, readTasks.size)
        readTasks.removeFirst().run()
        // The read has finished, but its result waits on the callback queue.
        assertTrue(results.isEmpty())
        while (callbacks.isNotEmpty()) callbacks.removeFirst().run()
        assertEquals(NFCSecurityProtocolUsed.BAC, results.single().getOrThrow().securityProtocolUsed)

        // With one executor, the read and the callbacks both wait for it.
        val tasks = ArrayDeque<Runnable>()
        // Given a single executor, the read and the callbacks both go through it.
        reader.startReading(config(bac), null, { results += it }, Executor(tasks::add))
        shadowOf(adapter).dispatchTagDiscovered(paceChip.putInField())
        // The dispatch added no result. Running the queued read enqueues its callbacks on the same
        // queue, and the loop keeps draining until they have all run.
        assertEquals(1, results.size)
        while (tasks.isNotEmpty()) tasks.removeFirst().run()
        assertTrue(results[1].isSuccess)

        // A new start cancels the read in progress; when that read then fails or succeeds, the new
        // one keeps its reader mode and reads the next tag.
        val next = mutableListOf<Result<NFCReadingResult>>()
        val restart = { reader.startReading(config(bac), null) { next += it } }
        // This read runs inline. Its state callback starts a new read once Authenticating is
        // reported, which cancels it; the new read reports into next.
        reader.startReading(config(bac), { if (it == NFCReadingState.Authenticating) restart() }, { results += it }, Executor { it.run() })
        shadowOf(adapter).dispatchTagDiscovered(paceChip.putInField())
        // This logger starts another read when the text line for a read's success is logged. The
        // read laid on the chip at the next dispatch is thus replaced just as it succeeds, and the
        // expected list shows it still ends as UserCancelled.
        JalteRexNFC.setLogger(object : NfcLogger {
            override fun debug(tag: String, message: String) { if ("event=nfc.sdk.read.success" in message) restart() }
            override fun info(tag: String, message: String) = Unit
            override fun warn(tag: String, message: String, throwable: Throwable?) = Unit
            override fun error(tag: String, message: String, throwable: Throwable?) = Unit
        })
        shadowOf(adapter).dispatchTagDiscovered(paceChip.putInField())
        // Removing the logger keeps the last read from being replaced as well.
        JalteRexNFC.setLogger(null)
        // Reader mode stays on after the cancelled reads finish, so the newest read still receives
        // the next tag.
        assertTrue(shadowOf(adapter).isInReaderMode)
        shadowOf(adapter).dispatchTagDiscovered(paceChip.putInField())
        val cancelled = NFCError.UserCancelled::class.java
        // results holds the two earlier successes first, so the last three outcomes are: the read
        // cancelled while authenticating, the one cancelled at its success, and the final read,
        // which succeeds.
        assertEquals(listOf(cancelled, cancelled, null), (results.drop(2) + next).map { it.exceptionOrNull()?.javaClass })
    }

    @Test
    fun suspendReadReturnsTheResultOrThrowsTheError() = runBlocking {
        JalteRexNFC.bind(activity)
        val reader = JalteRexNFC.createReader()
        suspend fun readWith(key: NFCAccessKey): Result<NFCReadingResult> {
            // UNDISPATCHED runs the coroutine into reader.read at once, so the read is waiting
            // before the tag is dispatched on the next line. With the default start under
            // runBlocking, its body would not begin until await suspended, which is after the tag
            // was dispatched.
            val read = async(start = CoroutineStart.UNDISPATCHED) { runCatching { reader.read(config(key), null) } }
            shadowOf(adapter).dispatchTagDiscovered(paceChip.putInField())
            return read.await()
        }
        assertEquals(NFCSecurityProtocolUsed.BAC, readWith(bac).getOrThrow().securityProtocolUsed)
        // Only the document number differs from the chip's. The suspend read throws
        // AuthenticationFailed, which runCatching catches.
        val wrongKey = NFCAccessKey.Bac("X12345678", "740812", "120415")
        assertTrue(readWith(wrongKey).exceptionOrNull() is NFCError.AuthenticationFailed)
    }

    @Test
    fun cancelEndsTheReadOnceAndTurnsReaderModeOff() {
        val run = read(bac, chip = null)
        assertTrue(shadowOf(adapter).isInReaderMode)
        // A reader newly taken from createReader cancels the read the helper started through
        // another reader.
        JalteRexNFC.createReader().cancelReading()
        assertFails(NFCError.UserCancelled::class.java, run)
        assertFalse(shadowOf(adapter).isInReaderMode)
        // A tag arriving after the cancel produces no second result, and reader mode is already
        // off.
        shadowOf(adapter).dispatchTagDiscovered(paceChip.putInField())
        assertEquals(1, run.results.size)
    }

    @Test
    fun noTagBeforeTheDeadlineTimesOut() {
        val run = read(bac, chip = null, configuration = config(bac, timeout = 1.0))
        // 999 ms is still inside the 1.0 s timeout. The next 2 ms pass the deadline, and the read
        // ends with Timeout and reader mode off.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS)
        assertTrue(run.results.isEmpty())
        ShadowLooper.idleMainLooper(2, TimeUnit.MILLISECONDS)
        assertFails(NFCError.Timeout::class.java, run)
        assertFalse(shadowOf(adapter).isInReaderMode)
    }

    @Test
    fun startRejectsBadRequestsAndMissingNfc() {
        // A zero timeout and an empty group set are both rejected as ReadingFailed, and a
        // five-digit CAN as InvalidAccessKey. The helper still lays a chip on the phone each time,
        // but the single-result check shows a rejected start gets no further result.
        assertFails(NFCError.ReadingFailed::class.java, read(bac, configuration = config(bac, timeout = 0.0)))
        assertFails(NFCError.ReadingFailed::class.java, read(bac, configuration = config(bac, emptySet())))
        assertFails(NFCError.InvalidAccessKey::class.java, read(NFCAccessKey.Pace("12345")))
        // With NFC switched off the read fails with NfcDisabled. Once the hardware is also gone it
        // fails with NotAvailable.
        shadowOf(adapter).setEnabled(false)
        assertFails(NFCError.NfcDisabled::class.java, read(bac))
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertFails(NFCError.NotAvailable::class.java, read(bac))
    }

    @Test
    fun tagFaultsEndTheReadWithTheirOwnErrors() {
        val noIsoDep = read(bac, chip = null)
        // A Robolectric mock tag without IsoDep is rejected as InvalidCard.
        shadowOf(adapter).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag())
        assertFails(NFCError.InvalidCard::class.java, noIsoDep)
        // This CAN differs from the chip's, so PACE fails with AuthenticationFailed.
        assertFails(NFCError.AuthenticationFailed::class.java, read(NFCAccessKey.Pace("654321")))
        val chip = paceChip
        // The chip leaves the field as soon as Reading is reported, so the next exchange loses the
        // tag and the read ends with ConnectionLost.
        val takenAway = read(bac, chip) { if (it is NFCReadingState.Reading) chip.takeOut() }
        assertFails(NFCError.ConnectionLost::class.java, takenAway)
    }

    @Test
    fun loggersGetLinesOrEventsFilteredAndRedacted() {
        val lines = mutableListOf<String>()
        JalteRexNFC.setLogger(object : NfcLogger {
            override fun debug(tag: String, message: String) { lines += "D $message" }
            override fun info(tag: String, message: String) { lines += "I $message" }
            override fun warn(tag: String, message: String, throwable: Throwable?) { lines += "W $message" }
            override fun error(tag: String, message: String, throwable: Throwable?) { lines += "E $message" }
        })
        JalteRexNFC.bind(activity)
        // A text line is the message followed by the event name after " | event=".
        assertEquals("I Activity bound for NFC reader mode | event=nfc.reader.bind", lines.last())
        // With WARN as the lowest level, unbind's info line is not delivered, so the last line
        // stays the bind line.
        JalteRexNFC.setLogConfig(NfcLogConfig(minLevel = NfcLogLevel.WARN))
        JalteRexNFC.unbind()
        assertEquals("I Activity bound for NFC reader mode | event=nfc.reader.bind", lines.last())

        val events = mutableListOf<NfcLogEvent>()
        // An NfcEventLogger receives structured events. Each of its text methods throws, so any
        // text line sent to this logger would fail the test.
        JalteRexNFC.setLogger(object : NfcEventLogger {
            override fun event(event: NfcLogEvent) { events += event }
            override fun debug(tag: String, message: String) = error("text line")
            override fun info(tag: String, message: String) = error("text line")
            override fun warn(tag: String, message: String, throwable: Throwable?) = error("text line")
            override fun error(tag: String, message: String, throwable: Throwable?) = error("text line")
        })
        fun logged(mode: NfcLogRedactionMode): List<Any?> {
            events.clear()
            JalteRexNFC.setLogConfig(NfcLogConfig(redactionMode = mode))
            read(bac)
            // Logs one extra info event whose only field is an MRZ value, which becomes the last
            // event checked below.
            NfcLog.info("Test", "key", fields = mapOf("mrz" to "L898902C3"))
            // Takes the command field of the first transmitted APDU from the read above.
            val select = events.first { it.eventName == "nfc.apdu.tx" }.fields["apduCommand"]
            return listOf(select, events.last().fields["mrz"])
        }
        // SAFE redacts both the APDU command and the MRZ field. NONE passes both through
        // unchanged.
        assertEquals(listOf("[REDACTED]", "[REDACTED]"), logged(NfcLogRedactionMode.SAFE))
        assertEquals(listOf("00A4040C07A0000002471001", "L898902C3"), logged(NfcLogRedactionMode.NONE))
    }
}
