package com.jalterex.nfc.android

import com.jalterex.nfc.NFCReadingConfiguration
import com.jalterex.nfc.NFCReadingResult
import com.jalterex.nfc.NFCReadingState
import java.util.concurrent.Executor

/**
 * Reader interface for reading NFC documents with typed, simplified arguments.
 */
interface NFCReaderProtocolType {
    /**
     * Start reading NFC document with callback.
     */
    fun startReading(
        configuration: NFCReadingConfiguration,
        stateCallback: ((NFCReadingState) -> Unit)?,
        completion: (Result<NFCReadingResult>) -> Unit
    )

    /**
     * Start reading NFC document with callback and custom read executor.
     */
    fun startReading(
        configuration: NFCReadingConfiguration,
        stateCallback: ((NFCReadingState) -> Unit)?,
        completion: (Result<NFCReadingResult>) -> Unit,
        readExecutor: Executor
    )

    /**
     * Start reading NFC document with callback, custom read executor, and callback executor.
     */
    fun startReading(
        configuration: NFCReadingConfiguration,
        stateCallback: ((NFCReadingState) -> Unit)?,
        completion: (Result<NFCReadingResult>) -> Unit,
        readExecutor: Executor,
        callbackExecutor: Executor
    )

    /**
     * Read NFC document (suspend function).
     */
    suspend fun read(
        configuration: NFCReadingConfiguration,
        stateCallback: ((NFCReadingState) -> Unit)?
    ): NFCReadingResult

    /**
     * Cancel ongoing read operation.
     */
    fun cancelReading()
}
