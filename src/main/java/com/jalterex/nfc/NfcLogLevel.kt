/*
 * Priority rises with severity, DEBUG 1 to ERROR 4, so levels compare numerically.
 */
package com.jalterex.nfc

enum class NfcLogLevel(val priority: Int) {
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4),
}
