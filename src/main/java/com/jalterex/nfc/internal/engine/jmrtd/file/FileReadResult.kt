/*
 * Bytes read for each LDS file, plus warnings for skipped files.
 */
package com.jalterex.nfc.internal.engine.jmrtd.file

import com.jalterex.nfc.internal.api.LdsFile

internal data class FileReadResult(
    val dataGroups: Map<LdsFile, ByteArray>,
    val warnings: List<String>
)
