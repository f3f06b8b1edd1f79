/*
 * Models a reading session as a closed set of states: searching, authenticating, reading, then
 * success or failure.
 */
package com.jalterex.nfc

// ==========================================
// ESTADO
// ==========================================

sealed class NFCReadingState {
    data object Searching : NFCReadingState()
    data object Authenticating : NFCReadingState()
    /**
     * Progress is nullable, so a read may report no fraction.
     */
    data class Reading(val progress: Double?) : NFCReadingState()
    data object Success : NFCReadingState()
    data class Failed(val error: NFCError) : NFCReadingState()
}
