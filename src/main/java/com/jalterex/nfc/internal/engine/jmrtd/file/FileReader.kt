/*
 * Reads the requested LDS files from an authenticated chip into a FileReadResult.
 * readRequestedFiles walks options.files in order, and readFileWithRecovery retries each read up
 * to maxSecureMessagingRetries extra times before rethrowing. A failed file becomes a warning only
 * when partial reads are allowed and the error is not a cancellation, a timeout or tag loss. Those
 * errors always end the whole read.
 */
package com.jalterex.nfc.internal.engine.jmrtd.file

import com.jalterex.nfc.internal.api.LdsFile
import com.jalterex.nfc.internal.api.ReadOptions
import com.jalterex.nfc.internal.engine.jmrtd.CancelledException
import com.jalterex.nfc.internal.engine.jmrtd.auth.AuthenticationContext
import com.jalterex.nfc.internal.engine.jmrtd.auth.AuthenticationResult
import com.jalterex.nfc.internal.engine.jmrtd.error.NfcErrorMapper
import org.jmrtd.PassportService
import java.util.EnumMap
import java.util.concurrent.TimeoutException

internal class FileReader {

    fun readRequestedFiles(
        authContext: AuthenticationContext,
        authResult: AuthenticationResult,
        options: ReadOptions
    ): FileReadResult {
        require(authResult.succeeded) { "Authentication must succeed before reading files" }
        // The EnumMap keeps results in LdsFile declaration order, not request order. A file listed
        // twice is read twice, and the later bytes overwrite the earlier ones.
        val dataGroups = EnumMap<LdsFile, ByteArray>(LdsFile::class.java)
        val warnings = mutableListOf<String>()
        for (file in options.files) {
            try {
                authContext.checkGuard()
                val data = readFileWithRecovery(
                    authContext,
                    file.toFileId(),
                    authResult,
                    options.maxSecureMessagingRetries
                )
                dataGroups[file] = data
            } catch (e: Exception) {
                if (e.shouldAbortPartialRead() || !options.allowPartialRead) {
                    throw e
                }
                warnings.add("Failed to read ${file.name}: ${e::class.java.simpleName} ${e.message}")
            }
        }
        return FileReadResult(dataGroups, warnings)
    }

    private fun readFileWithRecovery(
        authContext: AuthenticationContext,
        fileId: Short,
        authResult: AuthenticationResult,
        maxRetries: Int
    ): ByteArray {
        // With maxRetries 2, a file gets up to three attempts: the attempt count goes 0, 1, 2, and
        // the third failure is rethrown. Zero or a negative value allows a single attempt.
        var attempt = 0
        while (true) {
            try {
                authContext.checkGuard()
                authContext.passportReader.getInputStream(
                    fileId,
                    PassportService.DEFAULT_MAX_BLOCKSIZE
                ).use { return it.readBytes() }
            } catch (e: Exception) {
                if (attempt >= maxRetries) throw e
                attempt += 1
            }
        }
    }

    /**
     * Tag loss is found through NfcErrorMapper's cause-chain check, but cancellation and timeout
     * match only when they are the top-level exception type.
     */
    private fun Exception.shouldAbortPartialRead(): Boolean = when (this) {
        is CancelledException -> true
        is TimeoutException -> true
        else -> with(NfcErrorMapper) { isTagLost() }
    }

    private fun LdsFile.toFileId(): Short = when (this) {
        LdsFile.DG1 -> PassportService.EF_DG1
        LdsFile.DG2 -> PassportService.EF_DG2
        LdsFile.DG11 -> PassportService.EF_DG11
        LdsFile.DG12 -> PassportService.EF_DG12
        LdsFile.DG14 -> PassportService.EF_DG14
        LdsFile.DG15 -> PassportService.EF_DG15
        LdsFile.EF_SOD -> PassportService.EF_SOD
        LdsFile.EF_COM -> PassportService.EF_COM
        LdsFile.EF_CARD_ACCESS -> PassportService.EF_CARD_ACCESS
    }
}
