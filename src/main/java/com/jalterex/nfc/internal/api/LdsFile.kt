/*
 * Lists the files a read can address: access, index and security files, plus data groups.
 */
package com.jalterex.nfc.internal.api

/** Fichiers LDS adressables. */
enum class LdsFile {
    EF_CARD_ACCESS, EF_COM, EF_SOD,
    DG1, DG2, DG11, DG12, DG14, DG15
}
