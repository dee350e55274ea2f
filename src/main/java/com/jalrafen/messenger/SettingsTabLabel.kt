/*
 * Renders a settings tab label as 11 sp text, coloured with the theme's primary colour when
 * selected and onSurface otherwise.
 */
package com.jalrafen.messenger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class SettingsTabLabel(private val selected: Boolean, private val label: String) {

    @Composable
    operator fun invoke(scope: RowScope) {
        val labelColor =
            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
        Text(
            label,
            color = labelColor,
            fontSize = 11.sp,
        )
    }
}
