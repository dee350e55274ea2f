/*
 * Holds one security log record, with severity defaulting to INFO when omitted.
 */
package com.jalrafen.messenger.ui

data class SecurityLogEntry(
    val kind: String,
    val detail: String,
    val timestampMillis: Long,
    val severity: Severity = Severity.INFO
) {
    enum class Severity { INFO, WARN, CRITICAL }
}
