/*
 * Switches Android reader mode on and off for one activity, passing each discovered tag to a
 * caller callback.
 */
package com.jalterex.nfc.internal.android

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import java.lang.ref.WeakReference

internal class NfcReaderModeManager(
    private val adapter: NfcAdapter,
    activity: Activity
) {
    /**
     * Held weakly so the manager does not keep the activity alive; once it is gone, enable and
     * disable do nothing.
     */
    private val activityRef = WeakReference(activity)

    fun enable(onTagDetected: (Tag) -> Unit) {
        val activity = activityRef.get() ?: return
        adapter.enableReaderMode(
            activity,
            NfcAdapter.ReaderCallback { tag -> onTagDetected(tag) },
            READER_FLAGS,
            null
        )
    }

    fun disable() {
        val activity = activityRef.get() ?: return
        adapter.disableReaderMode(activity)
    }

    companion object {
        /**
         * Polls NFC-A and NFC-B tags and skips the NDEF check on discovery.
         */
        private const val READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A or
            NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
    }
}
