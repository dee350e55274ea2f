/*
 * Saves the chosen ThemeMode as its constant name in private preferences and reads it back,
 * falling back to DARK.
 */
package com.jalrafen.messenger.data

import android.content.Context
import android.content.SharedPreferences

class ThemePreference(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("calli_ui", Context.MODE_PRIVATE)
    fun getMode(): ThemeMode = try {
        // valueOf throws for a stored name that matches no constant, so that case also yields
        // DARK.
        ThemeMode.valueOf(prefs.getString(KEY, ThemeMode.DARK.name)!!)
    } catch (_: Throwable) {
        ThemeMode.DARK
    }
    fun setMode(value: ThemeMode) = prefs.edit().putString(KEY, value.name).apply()
    companion object { private const val KEY = "theme_mode" }
}
