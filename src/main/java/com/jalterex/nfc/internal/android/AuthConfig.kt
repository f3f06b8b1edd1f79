package com.jalterex.nfc.internal.android

import com.jalterex.nfc.internal.api.Credentials
import com.jalterex.nfc.internal.api.NfcAuthMode

/**
 * Authentication configuration.
 */
internal data class AuthConfig(
    val credentials: Credentials,
    val authMode: NfcAuthMode,
    val allowBacFallback: Boolean
)
