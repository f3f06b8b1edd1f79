/*
 * Holds the one process-wide reader behind the public API. bind stores the application context and
 * swaps in a fresh JalteRexNFCReader built from the Activity, closing any earlier one; unbind
 * closes the reader and clears both fields. createReader fails while nothing is bound, and
 * isNfcAvailable depends on the stored context, so bind must come first for either to be useful.
 */
package com.jalterex.nfc.android

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import com.jalterex.nfc.NfcLogConfig
import com.jalterex.nfc.NfcLogger
import com.jalterex.nfc.internal.logging.NfcLog

/**
 * Entry point for creating [NFCReaderProtocolType] instances.
 *
 * Lifecycle
 * - Call [bind] from your Activity to create the NFC reader. Binding requires an Activity.
 * - Call [unbind] to close the reader and release the bound context.
 *
 * Notes
 * - Without [bind], reading operations are not available.
 */
object JalteRexNFC {
    private const val TAG = "JalteRexNFC"
    /**
     * Volatile so that a bind on one thread is seen by later reads, such as isNfcAvailable, on
     * another thread.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var reader: JalteRexNFCReader? = null

    /**
     * Bind an Activity to this SDK for NFC reader mode, replacing any previously bound reader.
     *
     * @param activity The Activity to bind.
     */
    fun bind(activity: Activity) {
        appContext = activity.applicationContext
        // The previous reader is closed before it is replaced, so a rebind leaves only the new
        // reader open.
        reader?.close()
        reader = JalteRexNFCReader(activity)
        NfcLog.info(TAG, "Activity bound for NFC reader mode", "nfc.reader.bind")
    }

    /**
     * Unbinds the current activity, closing the reader.
     */
    fun unbind() {
        reader?.close()
        reader = null
        appContext = null
        NfcLog.info(TAG, "Activity unbound from NFC reader mode", "nfc.reader.unbind")
    }

    fun setLogger(logger: NfcLogger?) {
        NfcLog.setLogger(logger)
        NfcLog.infoLazy(TAG, "Logger ${if (logger == null) "cleared" else "installed"}", "nfc.logger.set") {
            mapOf("installed" to (logger != null))
        }
    }

    fun setLogConfig(config: NfcLogConfig) {
        NfcLog.setConfig(config)
    }

    fun isNfcAvailable(): Boolean {
        // Before bind, or after unbind, this answers false without asking the adapter; a device
        // with no adapter also gives false.
        val ctx = appContext ?: return false
        val adapter = NfcAdapter.getDefaultAdapter(ctx) ?: return false
        return adapter.isEnabled
    }

    fun createReader(): NFCReaderProtocolType {
        return requireReader()
    }

    private fun requireReader(): JalteRexNFCReader {
        // requireNotNull throws IllegalArgumentException with this message when no reader is
        // bound.
        return requireNotNull(reader) {
            "Call JalteRexNFC.bind(activity) before using NFC operations."
        }
    }
}
