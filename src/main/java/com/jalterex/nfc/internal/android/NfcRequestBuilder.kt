/*
 * Builds a read request from the public reading configuration. The access key supplies
 * credentials, BAC fallback and auth mode, the chosen data groups become LDS files, and the total
 * timeout budget becomes the read timeouts.
 */
package com.jalterex.nfc.internal.android

import com.jalterex.nfc.NFCReadingConfiguration
import com.jalterex.nfc.internal.api.CancellationToken
import com.jalterex.nfc.internal.api.NfcReadRequest
import com.jalterex.nfc.internal.api.ReadOptions
import com.jalterex.nfc.internal.api.ReadTimeouts

internal object NfcRequestBuilder {

    fun build(
        configuration: NFCReadingConfiguration,
        cancellationToken: CancellationToken? = null,
        totalTimeoutMillis: Long = configuration.timeoutMillis()
    ): NfcReadRequest {
        val authConfig = configuration.accessKey.toAuthConfig()
        val options = ReadOptions(
            files = configuration.dataGroupsToRead.toLdsFiles(),
            timeouts = ReadTimeouts.forRemainingBudget(totalTimeoutMillis),
            allowBacFallback = authConfig.allowBacFallback,
            authMode = authConfig.authMode,
            cancellationToken = cancellationToken
        )

        return NfcReadRequest(
            credentials = authConfig.credentials,
            options = options
        )
    }
}
