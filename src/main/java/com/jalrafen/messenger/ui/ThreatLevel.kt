package com.jalrafen.messenger.ui

/**
 * Aggregate threat level displayed to the user.
 */
enum class ThreatLevel { GREEN, YELLOW, RED }
