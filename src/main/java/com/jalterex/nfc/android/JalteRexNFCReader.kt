/*
 * Drives one NFC tag read at a time on Android. startReadingInternal checks the configuration and
 * the device, enables reader mode, and passes each discovered tag to readTag, which checks IsoDep
 * support before performRead hands an opened session to the SDK. Every outcome ends in
 * ReadSession.completeAndNotify and then clearActiveSession, reached through handleReadResult,
 * failSession or cancelReading. The shared mutable state is the active session, the reader mode
 * manager with its adapter, and one pending timeout runnable posted to the main looper. The
 * Activity is held weakly and close() releases it, and starting a new read always cancels the one
 * in progress.
 */
package com.jalterex.nfc.android

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.jalterex.nfc.NFCError
import com.jalterex.nfc.NFCReadingConfiguration
import com.jalterex.nfc.NFCReadingResult
import com.jalterex.nfc.NFCReadingState
import com.jalterex.nfc.internal.android.AndroidIsoDepSessionProvider
import com.jalterex.nfc.internal.android.NfcErrorMapper
import com.jalterex.nfc.internal.android.NfcReaderModeManager
import com.jalterex.nfc.internal.android.NfcSdkAndroid
import com.jalterex.nfc.internal.android.ReadSession
import com.jalterex.nfc.internal.android.toAuthConfig
import com.jalterex.nfc.internal.android.toReadingState
import com.jalterex.nfc.internal.android.toUnifiedResult
import com.jalterex.nfc.internal.api.NfcReadRequest
import com.jalterex.nfc.internal.api.NfcReadResult
import com.jalterex.nfc.internal.engine.jmrtd.auth.isValidKey
import com.jalterex.nfc.internal.logging.NfcLog
import com.jalterex.nfc.internal.spi.NfcObserver
import com.jalterex.nfc.internal.spi.NfcProgress
import com.jalterex.nfc.internal.spi.NfcSdk
import com.jalterex.nfc.internal.spi.NfcStage
import com.jalterex.nfc.internal.spi.TagLostException
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.suspendCoroutine

class JalteRexNFCReader internal constructor(
    activity: Activity,
    private val sdk: NfcSdk = NfcSdkAndroid.create(),
) : NFCReaderProtocolType {

    /**
     * Held weakly so the reader does not keep a destroyed Activity alive; once it is cleared,
     * every start fails with ReadingFailed wrapping an IllegalStateException.
     */
    private val activityRef = WeakReference(activity)
    /**
     * Set only after the adapter checks pass, together with readerModeManager, and reset to null
     * with it in disableReaderMode.
     */
    private var adapter: NfcAdapter? = null
    private var readerModeManager: NfcReaderModeManager? = null

    /**
     * The session that currently owns reader mode; completion paths clear it only through
     * clearActiveSession, which compares by identity.
     */
    private var activeSession: ReadSession? = null

    /**
     * Timeout runnables always run on the main looper, whatever executor the tag read uses.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * At most one timeout is pending; scheduleSessionTimeout replaces it and cancelSessionTimeout
     * removes it.
     */
    private var sessionTimeoutRunnable: Runnable? = null

    /**
     * With no executors, the tag read runs inline in the reader mode tag callback, and state and
     * completion callbacks run on whichever thread produces them.
     */
    override fun startReading(
        configuration: NFCReadingConfiguration,
        stateCallback: ((NFCReadingState) -> Unit)?,
        completion: (Result<NFCReadingResult>) -> Unit,
    ) {
        startReadingInternal(
            configuration = configuration,
            stateCallback = stateCallback,
            completion = completion,
            readExecutor = null,
            callbackExecutor = null,
        )
    }

    /**
     * The same executor both runs the blocking tag read and delivers the state and completion
     * callbacks.
     */
    override fun startReading(
        configuration: NFCReadingConfiguration,
        stateCallback: ((NFCReadingState) -> Unit)?,
        completion: (Result<NFCReadingResult>) -> Unit,
        readExecutor: Executor,
    ) {
        startReadingInternal(
            configuration = configuration,
            stateCallback = stateCallback,
            completion = completion,
            readExecutor = readExecutor,
            callbackExecutor = readExecutor,
        )
    }

    /**
     * Separate executors let the read run on one executor, such as a background pool, while
     * callbacks go to another, such as a main-thread executor for UI updates.
     */
    override fun startReading(
        configuration: NFCReadingConfiguration,
        stateCallback: ((NFCReadingState) -> Unit)?,
        completion: (Result<NFCReadingResult>) -> Unit,
        readExecutor: Executor,
        callbackExecutor: Executor,
    ) {
        startReadingInternal(
            configuration = configuration,
            stateCallback = stateCallback,
            completion = completion,
            readExecutor = readExecutor,
            callbackExecutor = callbackExecutor,
        )
    }

    /**
     * Suspends until completion fires, then returns the result or throws the NFCError.
     * suspendCoroutine is not cancellable, so cancelling the calling coroutine does not stop the
     * read; cancelReading does.
     */
    override suspend fun read(
        configuration: NFCReadingConfiguration,
        stateCallback: ((NFCReadingState) -> Unit)?,
    ): NFCReadingResult = suspendCoroutine { continuation ->
        startReading(configuration, stateCallback) { result ->
            continuation.resumeWith(result)
        }
    }

    private fun startReadingInternal(
        configuration: NFCReadingConfiguration,
        stateCallback: ((NFCReadingState) -> Unit)?,
        completion: (Result<NFCReadingResult>) -> Unit,
        readExecutor: Executor?,
        callbackExecutor: Executor?,
    ) {
        // A fresh id for each call; it appears in the start log and in later session log lines.
        val sessionId = UUID.randomUUID().toString()
        NfcLog.infoLazy(TAG, "Read session started", "nfc.read.session.start") {
            mapOf("sessionId" to sessionId)
        }
        NfcLog.infoLazy(TAG, "startReading called", "nfc.read.start") {
            mapOf(
                "timeoutMs" to configuration.timeout,
                "dataGroups" to configuration.dataGroupsToRead.size,
            )
        }
        // Wrapping both callbacks once here means every later call, including early start
        // failures, goes through callbackExecutor when one is given.
        val dispatchedStateCallback = stateCallback?.let { callback ->
            { state: NFCReadingState -> dispatch(callbackExecutor) { callback(state) } }
        }
        val dispatchedCompletion = { result: Result<NFCReadingResult> ->
            dispatch(callbackExecutor) { completion(result) }
        }

        // Validation happens before cancelReading, so an invalid request leaves any running read
        // untouched.
        if (configuration.timeout <= 0.0) {
            failStart(
                sessionId = sessionId,
                dispatchedStateCallback = dispatchedStateCallback,
                dispatchedCompletion = dispatchedCompletion,
                error = NFCError.ReadingFailed(
                    IllegalArgumentException(
                        "Configuration timeout must be greater than 0, got ${configuration.timeout}",
                    ),
                ),
            )
            return
        }

        if (configuration.dataGroupsToRead.isEmpty()) {
            failStart(
                sessionId = sessionId,
                dispatchedStateCallback = dispatchedStateCallback,
                dispatchedCompletion = dispatchedCompletion,
                error = NFCError.ReadingFailed(
                    IllegalArgumentException("Configuration dataGroupsToRead must not be empty"),
                ),
            )
            return
        }

        // The key is checked before the adapter is touched, so a bad key fails with
        // InvalidAccessKey even on a device without NFC.
        val auth = configuration.accessKey.toAuthConfig()
        if (!auth.credentials.isValidKey(auth.authMode)) {
            failStart(sessionId, dispatchedStateCallback, dispatchedCompletion, NFCError.InvalidAccessKey())
            return
        }

        // Finishes any previous session with UserCancelled before this one becomes active.
        cancelReading()

        val currentActivity = activityRef.get()
        if (currentActivity == null) {
            failStart(
                sessionId = sessionId,
                dispatchedStateCallback = dispatchedStateCallback,
                dispatchedCompletion = dispatchedCompletion,
                error = NFCError.ReadingFailed(
                    IllegalStateException(
                        "Activity is no longer available. Call JalteRexNFC.bind(activity) before startReading().",
                    ),
                ),
            )
            return
        }

        // getDefaultAdapter returns null when the device has no NFC hardware, which is reported as
        // NotAvailable rather than NfcDisabled.
        val resolvedAdapter = NfcAdapter.getDefaultAdapter(currentActivity)
        if (resolvedAdapter == null) {
            failStart(
                sessionId = sessionId,
                dispatchedStateCallback = dispatchedStateCallback,
                dispatchedCompletion = dispatchedCompletion,
                error = NFCError.NotAvailable(),
                log = { NfcLog.warn(TAG, "NFC is not available ; failing read", null, "nfc.read.unavailable") },
            )
            return
        }

        if (!resolvedAdapter.isEnabled) {
            failStart(
                sessionId = sessionId,
                dispatchedStateCallback = dispatchedStateCallback,
                dispatchedCompletion = dispatchedCompletion,
                error = NFCError.NfcDisabled(),
                log = { NfcLog.warn(TAG, "NFC is disabled; failing read", null, "nfc.read.nfc_disabled") },
            )
            return
        }

        adapter = resolvedAdapter
        readerModeManager = NfcReaderModeManager(resolvedAdapter, currentActivity)

        val session = ReadSession(
            sessionId = sessionId,
            configuration = configuration,
            stateCallback = dispatchedStateCallback,
            completion = dispatchedCompletion,
        )
        activeSession = session
        // Searching is reported before the timeout is armed and before reader mode is enabled.
        session.stateCallback?.invoke(NFCReadingState.Searching)

        scheduleSessionTimeout(session)
        NfcLog.info(TAG, "Reader mode enabled; waiting for tag", "nfc.reader.enabled")
        // Runs for each discovered tag. A tag that arrives after the deadline fails the session
        // with Timeout. A tag is read only when tryStart returns true on an uncancelled session,
        // on readExecutor if one is given or inline otherwise.
        readerModeManager?.enable { tag ->
            if (session.hasTimedOut()) {
                failSession(session, NFCError.Timeout())
                return@enable
            }
            if (session.tryStart() && !session.isCancelled) {
                val task = Runnable { readTag(tag, session) }
                readExecutor?.execute(task) ?: task.run()
            }
        }
    }

    /**
     * Does nothing when idle. The timeout is removed first so it cannot report Timeout as well.
     * The session is then marked cancelled so in-flight progress is dropped, reader mode is turned
     * off, and UserCancelled is delivered.
     */
    override fun cancelReading() {
        val session = activeSession ?: return
        NfcLog.info(TAG, "cancelReading called", "nfc.read.cancelled")
        cancelSessionTimeout()
        cancelActiveSession(session)
        disableReaderMode()
        notifyUserCancelled(session)
        clearActiveSession(session)
    }

    private fun cancelActiveSession(session: ReadSession) {
        NfcLog.info(TAG, "cancelReading called for session ${session.sessionId}", "nfc.read.cancelActiveSession")
        session.cancel()
    }

    private fun notifyUserCancelled(session: ReadSession) {
        NfcLog.info(TAG, "Notify cancellation for session ${session.sessionId}", "nfc.read.notifyUserCancelled")
        session.completeAndNotify(NFCError.UserCancelled(), null)
    }

    /**
     * Cancellation and timeout are checked again here, because time may pass between tag discovery
     * and this task running on readExecutor.
     */
    private fun readTag(tag: Tag, session: ReadSession) {
        NfcLog.debugLazy(TAG, "Starting tag read", "nfc.read.tag.start") {
            mapOf("techList" to tag.techList.joinToString())
        }
        if (abortIfCancelled(session)) return
        if (session.hasTimedOut()) {
            failSession(session, NFCError.Timeout())
            return
        }

        val isoDep = requireIsoDep(tag, session) ?: return
        if (!verifyTagPresence(tag, isoDep, session)) return

        NfcLog.debug(TAG, "Tag verified, creating session (reader mode stays active)", "nfc.read.session.create")
        performRead(tag, session)
    }

    /**
     * A cancelled session was already completed by cancelReading, so only the active reference is
     * dropped here and no second notification is sent.
     */
    private fun abortIfCancelled(session: ReadSession): Boolean {
        if (!session.isCancelled) return false
        clearActiveSession(session)
        return true
    }

    /**
     * The tag must list IsoDep and IsoDep.get must return an instance; if either check fails, the
     * read ends with InvalidCard.
     */
    private fun requireIsoDep(tag: Tag, session: ReadSession): IsoDep? {
        if (!tag.techList.contains(IsoDep::class.java.name)) {
            NfcLog.error(TAG, "Tag does not support IsoDep technology", null, "nfc.read.tag.unsupported")
            failSession(session, NFCError.InvalidCard())
            return null
        }

        val isoDep = IsoDep.get(tag)
        if (isoDep == null) {
            NfcLog.error(TAG, "Cannot obtain IsoDep from tag", null, "nfc.read.tag.no_isodep")
            failSession(session, NFCError.InvalidCard())
            return null
        }

        return isoDep
    }

    /**
     * A connected IsoDep passes at once. Otherwise the tag is looked up again, and only a null
     * lookup counts as lost, ending the read with ConnectionLost.
     */
    private fun verifyTagPresence(tag: Tag, isoDep: IsoDep, session: ReadSession): Boolean {
        if (isoDep.isConnected) return true

        val refreshedIsoDep = IsoDep.get(tag)
        if (refreshedIsoDep == null) {
            NfcLog.error(TAG, "Tag lost during verification", null, "nfc.read.tag.lost")
            failSession(session, NFCError.ConnectionLost())
            return false
        }

        return true
    }

    /**
     * Elapsed realtime is used so the measured duration is unaffected by wall-clock changes.
     */
    private fun performRead(tag: Tag, session: ReadSession) {
        if (session.hasTimedOut()) {
            failSession(session, NFCError.Timeout())
            return
        }
        val readingStartedAt = SystemClock.elapsedRealtime()

        val observer = progressObserver(session)
        val request = session.buildRequest()
        NfcLog.debugLazy(TAG, "Request built", "nfc.read.request.built") {
            mapOf(
                "authMode" to request.options.authMode,
                "files" to request.options.files.size
            )
        }

        // Opening the session and running the SDK read are both inside runCatching, so anything
        // either one throws is mapped by mapReadError. A Failure that is returned rather than
        // thrown goes through NfcErrorMapper in handleReadResult instead.
        runCatching {
            NfcLog.debug(TAG, "Creating NFC session", "nfc.read.session.open")
            val sessionProvider = AndroidIsoDepSessionProvider()
            val isoDepSession = sessionProvider.open(tag, connectTimeoutMillis = request.options.timeouts.transceiveMillis)
            NfcLog.debug(TAG, "Session created, starting SDK read (connection will happen now)", "nfc.read.session.started")
            sdk.read(isoDepSession, request, observer)
        }.onSuccess { result ->
            handleReadResult(result, readingStartedAt, session)
        }.onFailure { error ->
            val publicError = mapReadError(error)
            NfcLog.warnLazy(TAG, "Read failed", "nfc.read.result") {
                mapOf(
                    "success" to false,
                    "error" to publicError,
                )
            }
            failSession(session, publicError)
        }
    }

    private fun handleReadResult(
        result: NfcReadResult,
        readingStartedAt: Long,
        session: ReadSession,
    ) {
        // Reader mode stays enabled throughout the read and is turned off here on success, or by
        // failSession on failure.
        when (result) {
            is NfcReadResult.Success -> {
                // A session cancelled during the read was already completed, and reader mode and
                // the timeout may now belong to a newer session.
                if (abortIfCancelled(session)) return
                disableReaderMode()
                NfcLog.debug(TAG, "Reader mode disabled after successful connection", "nfc.reader.disabled")
                // Milliseconds become seconds as a Double; for example, 2500 ms elapsed gives 2.5.
                val readingDuration = (SystemClock.elapsedRealtime() - readingStartedAt) / 1000.0
                NfcLog.debugLazy(TAG, "Read completed successfully", "nfc.read.success") {
                    mapOf(
                        "durationSec" to readingDuration,
                        "protocol" to result.protocol,
                        "files" to result.dataGroups.size,
                        "warnings" to result.warnings.size,
                    )
                }
                NfcLog.infoLazy(TAG, "Read completed successfully", "nfc.read.result") {
                    mapOf("success" to true)
                }
                val unified = result.toUnifiedResult(readingDuration)
                // The timeout is removed before completing so it cannot later report Timeout for a
                // read that succeeded.
                cancelSessionTimeout()
                session.completeAndNotify(error = null, result = unified)
                clearActiveSession(session)
            }
            is NfcReadResult.Failure -> {
                val publicError = NfcErrorMapper.toPublic(result.error)
                NfcLog.warnLazy(TAG, "Read failed", "nfc.read.result") {
                    mapOf(
                        "success" to false,
                        "error" to publicError,
                    )
                }
                failSession(session, publicError)
            }
        }
    }

    /**
     * Progress arriving after cancellation is dropped. The COMPLETED stage is never forwarded,
     * because the final outcome arrives through completion instead.
     */
    private fun progressObserver(session: ReadSession): NfcObserver {
        return object : NfcObserver {
            override fun onProgress(progress: NfcProgress) {
                if (session.isCancelled) return
                val state = progress.stage.toReadingState(progress.percent)
                if (progress.stage != NfcStage.COMPLETED) {
                    session.stateCallback?.invoke(state)
                }
            }
        }
    }

    /**
     * Calling this again does nothing, because the manager is already null after the first call.
     */
    private fun disableReaderMode() {
        readerModeManager?.disable()
        readerModeManager = null
        adapter = null
    }

    /**
     * The timeout is removed first. The session is then marked cancelled so further progress is
     * ignored, reader mode is turned off, the error is delivered, and finally the active reference
     * is cleared. A session that a newer one has replaced leaves that one's timeout and reader mode
     * alone.
     */
    private fun failSession(session: ReadSession, error: NFCError) {
        val isActive = activeSession === session
        if (isActive) cancelSessionTimeout()
        session.cancel()
        if (isActive) disableReaderMode()
        session.completeAndNotify(error, result = null)
        clearActiveSession(session)
    }

    /**
     * The identity check stops an older session that finishes late from clearing a newer session
     * started since then.
     */
    private fun clearActiveSession(session: ReadSession) {
        if (activeSession === session) {
            activeSession = null
        }
    }

    /**
     * With no executor, the block runs synchronously on the current thread before dispatch
     * returns.
     */
    private fun dispatch(executor: Executor?, block: () -> Unit) {
        if (executor == null) {
            block()
        } else {
            executor.execute(block)
        }
    }

    /**
     * Start failures never create a ReadSession, so they report the Failed state and a failure
     * completion directly, both through the executor-wrapped callbacks.
     */
    private fun failStart(
        sessionId: String,
        dispatchedStateCallback: ((NFCReadingState) -> Unit)?,
        dispatchedCompletion: (Result<NFCReadingResult>) -> Unit,
        error: NFCError,
        log: (() -> Unit)? = null,
    ) {
        dispatchStartFailure(
            sessionId = sessionId,
            error = error,
            stateCallback = dispatchedStateCallback,
            completion = dispatchedCompletion,
            log = log,
        )
    }

    private fun dispatchStartFailure(
        sessionId: String,
        error: NFCError,
        stateCallback: ((NFCReadingState) -> Unit)?,
        completion: (Result<NFCReadingResult>) -> Unit,
        log: (() -> Unit)? = null,
    ) {
        // The optional log runs first, then Failed is reported, then the completion receives the
        // same error.
        log?.invoke()
        stateCallback?.invoke(NFCReadingState.Failed(error))
        completion(Result.failure(error))
    }

    /**
     * IllegalArgumentException, IllegalStateException and NFCError are matched first and returned
     * without looking at causes. Only other throwables have their cause chain scanned. For
     * example, an IOException caused by android.nfc.TagLostException becomes ConnectionLost, while
     * an IllegalStateException wrapping one stays ReadingFailed.
     */
    private fun mapReadError(error: Throwable): NFCError {
        return when (error) {
            is IllegalArgumentException -> NFCError.ReadingFailed(error)
            is IllegalStateException -> NFCError.ReadingFailed(error)
            is NFCError -> error
            else -> {
                // The sequence starts at the error itself and stops at the first null cause, so a
                // lost tag on the top-level throwable is also detected.
                val causeChain = generateSequence(error) { it.cause }.toList()
                val isTagLost = causeChain.any {
                    it is TagLostException || it is android.nfc.TagLostException
                }
                if (isTagLost) {
                    NFCError.ConnectionLost()
                } else {
                    NFCError.ReadingFailed(error)
                }
            }
        }
    }

    /**
     * The delay is the session's remaining time; if none is left, the session fails with Timeout
     * immediately instead of posting anything.
     */
    private fun scheduleSessionTimeout(session: ReadSession) {
        cancelSessionTimeout()
        val delayMillis = session.remainingTimeoutMillis()
        if (delayMillis <= 0L) {
            failSession(session, NFCError.Timeout())
            return
        }
        val runnable = Runnable {
            sessionTimeoutRunnable = null
            // The runnable may fire after this session was replaced or completed, so it re-checks
            // both conditions before failing anything.
            if (activeSession !== session || session.isCompleted) return@Runnable
            NfcLog.warn(TAG, "NFC session timed out", null, "nfc.read.timeout")
            failSession(session, NFCError.Timeout())
        }
        sessionTimeoutRunnable = runnable
        mainHandler.postDelayed(runnable, delayMillis)
    }

    private fun cancelSessionTimeout() {
        sessionTimeoutRunnable?.let(mainHandler::removeCallbacks)
        sessionTimeoutRunnable = null
    }

    /**
     * Cancels any read, turns reader mode off even when no session is active, and drops the
     * Activity; any later start then fails with the Activity-unavailable error.
     */
    internal fun close() {
        cancelReading()
        disableReaderMode()
        activityRef.clear()
    }

    companion object {
        private const val TAG = "JalteRexNFCReader"
    }
}
