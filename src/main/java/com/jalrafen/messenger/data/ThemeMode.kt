/*
 * Lists the selectable UI themes; ThemePreference stores them by name.
 */
package com.jalrafen.messenger.data

enum class ThemeMode { DARK, LIGHT, SYSTEM, WHATSAPP_DARK, WHATSAPP_LIGHT, THREEMA_DARK, THREEMA_LIGHT, SIGNAL_DARK, SIGNAL_LIGHT }
