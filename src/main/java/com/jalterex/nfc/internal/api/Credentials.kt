/*
 * Bundles optional access secrets. Each defaults to null, so callers supply only the ones they
 * have.
 */
package com.jalterex.nfc.internal.api

data class Credentials(
    val mrz: Mrz? = null,
    val can: Can? = null,
    val pin: Pin? = null,
    val puk: Puk? = null
)
