package com.jalrafen.messenger.ui

/**
 * Represents an active security alert.
 */
data class SecurityAlert(
    val title: String,
    val details: String,
    val attackKind: String,
    val attackCount: Int,
    val newSafetyNumber: String? = null,
    val close: Boolean = false
)
