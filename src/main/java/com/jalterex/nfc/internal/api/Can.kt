package com.jalterex.nfc.internal.api

/** CAN (Card Access Number) — clé d'accès PACE. */
@JvmInline
value class Can(val value: String)
