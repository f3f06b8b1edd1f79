/*
 * Routes the SDK's log calls to a single optional global logger, and drops them when no logger is
 * set or the configured level filter rejects them. Every entry point funnels into emit, which
 * snapshots the logger and config, checks the level, and then builds an event with thread context
 * and redacted fields. Loggers that accept structured events receive the event whole, while plain
 * loggers receive one text line built by formatEvent. The lazy variants defer building the fields
 * map until the level check passes. setLogger and setConfig may be called from any thread at any
 * time.
 */
package com.jalterex.nfc.internal.logging

import com.jalterex.nfc.NfcEventLogger
import com.jalterex.nfc.NfcLogConfig
import com.jalterex.nfc.NfcLogContext
import com.jalterex.nfc.NfcLogEvent
import com.jalterex.nfc.NfcLogLevel
import com.jalterex.nfc.NfcLogger

/**
 * NFC SDK internal logging utility
 *
 * Provides logging output, level filtering, and field redaction.
 * When logger is not set (default), logging calls are silently ignored.
 */
internal object NfcLog {
    /**
     * Volatile so that a logger set on one thread is seen by logging calls on other threads. While
     * it is null, every emit returns at once.
     */
    @Volatile
    private var logger: NfcLogger? = null

    /**
     * Replaced as a whole object rather than mutated, so each reader sees either the old config or
     * the new one.
     */
    @Volatile
    private var config: NfcLogConfig = NfcLogConfig()

    /**
     * Set the global logger
     *
     * @param newLogger The logger implementation to use; null to disable logging
     */
    fun setLogger(newLogger: NfcLogger?) {
        logger = newLogger
    }

    /**
     * Update the global logging configuration
     */
    fun setConfig(newConfig: NfcLogConfig) {
        config = newConfig
    }

    /**
     * Whether APDU-level debugging logs are enabled.
     */
    val isApduLoggingEnabled: Boolean
        get() {
            if (logger == null) return false
            // Read once into a local so that both checks below use the same config, even if
            // setConfig runs concurrently.
            val currentConfig = config
            return currentConfig.apduLoggingEnabled && NfcLogLevel.DEBUG.isEnabled(currentConfig)
        }

    private fun NfcLogLevel.isEnabled(config: NfcLogConfig): Boolean {
        // Both conditions must hold. With enabled set to false every level is dropped, whatever
        // minLevel says.
        return config.enabled && priority >= config.minLevel.priority
    }

    /**
     * Output a DEBUG level log
     *
     * @param tag Log tag
     * @param message Log message
     * @param eventName Conceptual event name
     * @param fields Structured context; sensitive fields are redacted according to NfcLogConfig
     */
    fun debug(
        tag: String,
        message: String,
        eventName: String? = null,
        fields: Map<String, Any?> = emptyMap(),
    ) {
        event(NfcLogLevel.DEBUG, tag, message, eventName, fields)
    }

    /**
     * Output an INFO level log
     */
    fun info(
        tag: String,
        message: String,
        eventName: String? = null,
        fields: Map<String, Any?> = emptyMap(),
    ) {
        event(NfcLogLevel.INFO, tag, message, eventName, fields)
    }

    /**
     * Output a WARNING level log
     */
    fun warn(
        tag: String,
        message: String,
        throwable: Throwable? = null,
        eventName: String? = null,
        fields: Map<String, Any?> = emptyMap(),
    ) {
        event(NfcLogLevel.WARN, tag, message, eventName, fields, throwable)
    }

    /**
     * Output an ERROR level log
     */
    fun error(
        tag: String,
        message: String,
        throwable: Throwable? = null,
        eventName: String? = null,
        fields: Map<String, Any?> = emptyMap(),
    ) {
        event(NfcLogLevel.ERROR, tag, message, eventName, fields, throwable)
    }

    /**
     * Emit a structured log event. Delivered through [NfcEventLogger.event] when available,
     * otherwise formatted into [NfcLogger] text methods.
     */
    fun event(
        level: NfcLogLevel,
        tag: String,
        message: String,
        eventName: String? = null,
        fields: Map<String, Any?> = emptyMap(),
        throwable: Throwable? = null,
    ) {
        // The map already exists here; wrapping it in a lambda lets this path share emit with the
        // lazy variants.
        emit(level, tag, message, eventName, throwable) { fields }
    }

    /**
     * Emit a structured event whose fields are constructed only after level checks pass.
     */
    fun eventLazy(
        level: NfcLogLevel,
        tag: String,
        message: String,
        eventName: String? = null,
        throwable: Throwable? = null,
        fieldsProvider: () -> Map<String, Any?> = { emptyMap() },
    ) {
        emit(level, tag, message, eventName, throwable, fieldsProvider)
    }

    private inline fun emit(
        level: NfcLogLevel,
        tag: String,
        message: String,
        eventName: String?,
        throwable: Throwable?,
        fieldsProvider: () -> Map<String, Any?>,
    ) {
        // Taking the logger into a local means a concurrent setLogger(null) cannot cause a null
        // dispatch halfway through.
        val currentLogger = logger ?: return
        val currentConfig = config
        // The level check happens before fieldsProvider is invoked, so a rejected lazy call never
        // builds its map.
        if (!level.isEnabled(currentConfig)) return

        val event = createEvent(currentConfig, level, tag, message, eventName, fieldsProvider(), throwable)

        dispatch(currentLogger, event)
    }

    /**
     * DEBUG level lazy log
     */
    fun debugLazy(
        tag: String,
        message: String,
        eventName: String? = null,
        fieldsProvider: () -> Map<String, Any?> = { emptyMap() },
    ) {
        eventLazy(NfcLogLevel.DEBUG, tag, message, eventName, null, fieldsProvider)
    }

    /**
     * INFO level lazy log
     */
    fun infoLazy(
        tag: String,
        message: String,
        eventName: String? = null,
        fieldsProvider: () -> Map<String, Any?> = { emptyMap() },
    ) {
        eventLazy(NfcLogLevel.INFO, tag, message, eventName, null, fieldsProvider)
    }

    /**
     * WARNING level lazy log
     */
    fun warnLazy(
        tag: String,
        message: String,
        eventName: String? = null,
        throwable: Throwable? = null,
        fieldsProvider: () -> Map<String, Any?> = { emptyMap() },
    ) {
        eventLazy(NfcLogLevel.WARN, tag, message, eventName, throwable, fieldsProvider)
    }

    /**
     * ERROR level lazy log
     */
    fun errorLazy(
        tag: String,
        message: String,
        eventName: String? = null,
        throwable: Throwable? = null,
        fieldsProvider: () -> Map<String, Any?> = { emptyMap() },
    ) {
        eventLazy(NfcLogLevel.ERROR, tag, message, eventName, throwable, fieldsProvider)
    }

    private fun createEvent(
        config: NfcLogConfig,
        level: NfcLogLevel,
        tag: String,
        message: String,
        eventName: String?,
        fields: Map<String, Any?>,
        throwable: Throwable?,
    ): NfcLogEvent {
        // sessionId is always null on this path, so formatEvent never adds a sessionId part for
        // events created here.
        val context =
            NfcLogContext(
                sessionId = null,
                threadName = if (config.includeThreadName) Thread.currentThread().name else null,
            )
        // Redaction happens before dispatch, so structured loggers and text loggers both receive
        // only redacted fields.
        val redactedFields = NfcLogRedactor.redact(fields, config.redactionMode)
        return NfcLogEvent(
            level = level,
            tag = tag,
            message = message,
            eventName = eventName,
            fields = redactedFields,
            throwable = throwable,
            context = context,
        )
    }

    private fun dispatch(
        logger: NfcLogger,
        event: NfcLogEvent,
    ) {
        // A structured logger gets the event object as it is. Any other logger gets formatted text
        // through its level-specific method.
        if (logger is NfcEventLogger) {
            logger.event(event)
        } else {
            writeEvent(logger, event)
        }
    }

    private fun writeEvent(
        logger: NfcLogger,
        event: NfcLogEvent,
    ) {
        val message = formatEvent(event)
        // DEBUG and INFO text output drops the throwable; only WARN and ERROR pass it on.
        when (event.level) {
            NfcLogLevel.DEBUG -> logger.debug(event.tag, message)
            NfcLogLevel.INFO -> logger.info(event.tag, message)
            NfcLogLevel.WARN -> logger.warn(event.tag, message, event.throwable)
            NfcLogLevel.ERROR -> logger.error(event.tag, message, event.throwable)
        }
    }

    private fun formatEvent(event: NfcLogEvent): String {
        val parts = mutableListOf<String>()
        // Parts appear in a fixed order: sessionId, thread, event name, fields.
        event.context.sessionId?.let { parts.add("sessionId=$it") }
        event.context.threadName?.let { parts.add("thread=$it") }
        event.eventName?.let { parts.add("event=$it") }

        if (event.fields.isNotEmpty()) {
            // Sorting by key makes the output order the same whatever the map's order. For
            // example, 23 fields show the first 20 keys alphabetically followed by ", ...(+3)".
            val sortedFields = event.fields.toSortedMap()
            val shown =
                sortedFields.entries
                    .take(MAX_FIELD_COUNT)
                    .joinToString(", ") { (key, value) ->
                        "$key=${formatFieldValue(value)}"
                    }
            val overflow =
                if (sortedFields.size > MAX_FIELD_COUNT) {
                    ", ...(+${sortedFields.size - MAX_FIELD_COUNT})"
                } else {
                    ""
                }
            parts.add("fields={$shown$overflow}")
        }

        // With a thread name and one field, the line reads as "Tag read | thread=main |
        // fields={a=1}". With no parts at all, only the message is returned.
        return if (parts.isEmpty()) event.message else "${event.message} | ${parts.joinToString(" | ")}"
    }

    /**
     * Byte arrays, collections and maps print only their size, never their contents; a 16-byte
     * array prints as [bytes=16]. A raw ByteArray reaches this point only when redaction is off,
     * because the redactor otherwise turns it into a string first.
     */
    private fun formatFieldValue(value: Any?): String {
        val text =
            when (value) {
                null -> "null"
                is ByteArray -> "[bytes=${value.size}]"
                is Collection<*> -> "[size=${value.size}]"
                is Map<*, *> -> "[size=${value.size}]"
                else -> value.toString()
            }
        // A 250-character value is cut to its first 200 characters plus "...", giving 203
        // characters in total.
        return if (text.length > MAX_FIELD_LENGTH) {
            "${text.take(MAX_FIELD_LENGTH)}..."
        } else {
            text
        }
    }

    private const val MAX_FIELD_COUNT = 20
    private const val MAX_FIELD_LENGTH = 200
}
