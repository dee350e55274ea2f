package com.jalrafen.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds fixed display state for one tab; calling the instance renders it. A change of selection,
 * accent, label or theme needs a new instance.
 */
class SettingsTabContent(private val selected: Boolean, private val accent: Color, private val label: String, private val isDark: Boolean) {

    @Composable
    operator fun invoke(scope: RowScope) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // ── Colour swatch ──────────────────────────────────────────────
            Row(modifier = Modifier.height(12.dp), verticalAlignment = Alignment.Top) {
                // weight comes from the inner Row's scope, so this Box and the next each take half
                // the width and the full 12 dp height.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(Color(if (isDark) 0xFF1A1A2E else 0xFFF0F0F5))
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(accent)
                )
            }
            // The gap keeps the swatch from touching the label.
            Spacer(Modifier.height(3.dp))
            // ── Label ──────────────────────────────────────────────────────
            Text(
                text = label,
                color = if (selected) accent else MaterialTheme.colorScheme.onSurface,
                fontSize = 8.sp,
                maxLines = 1,
            )
        }
    }
}
