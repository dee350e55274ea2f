package com.jalrafen.messenger.ui

/**
 * Represents an active security alert.
 */
data class SecurityAlert(
    val title: String,
    val description: String,
    val attackType: String,
    val attackCount: Int,
    val newSafetyNumber: String? = null,
    val sessionClosed: Boolean = false
)
