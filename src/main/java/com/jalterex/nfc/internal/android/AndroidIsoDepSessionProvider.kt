/*
 * Creates an AndroidIsoDepSession for a discovered tag; the session comes back unconnected.
 */
package com.jalterex.nfc.internal.android

import android.nfc.Tag

internal class AndroidIsoDepSessionProvider {
    fun open(tag: Tag, connectTimeoutMillis: Long): AndroidIsoDepSession {
        return AndroidIsoDepSession(tag, connectTimeoutMillis)
    }
}
