/*
 * Paints a static backdrop onto a Compose canvas by layering draw calls: a dark fill, two
 * translucent radial glows, a square grid, diagonal lines, 28 glowing dots, a partial hexagon and
 * two short horizontal lines. All positions scale from the canvas width and height. Later calls
 * paint over earlier ones, so step order sets what shows on top. A fixed seed places the dots
 * identically on every redraw.
 */
package com.jalrafen.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun FuturisticBackground(modifier: Modifier = Modifier.fillMaxSize()) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height

        // 1. Void Base
        drawRect(Color(0xFF05070D))

        // 2. Deep Space Nebulae (Overlapping radial gradients)
        // Blue glow top right
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF1F4B8E).copy(alpha = 0.45f), Color(0xFF0A1428).copy(alpha = 0.2f), Color.Transparent),
                center = Offset(w * 0.85f, h * -0.05f),
                radius = w * 1.1f
            )
        )
        
        // Dark teal glow bottom left
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF0E3A4D).copy(alpha = 0.35f), Color.Transparent),
                center = Offset(w * 0.10f, h * 1.05f),
                radius = w * 0.9f
            )
        )

        // 3. Blueprint Grid (Very subtle technical lines)
        val gridColor = Color(0xFF6AA7FF).copy(alpha = 0.06f)
        // Spacing is in dp, so the gap between lines stays the same physical size across screen
        // densities. The `<=` tests also draw a line at the far edge when it falls exactly on a
        // multiple.
        val gridSpacing = 48.dp.toPx()
        var x = 0f
        while (x <= w) {
            drawLine(gridColor, Offset(x, 0f), Offset(x, h), strokeWidth = 1f)
            x += gridSpacing
        }
        var y = 0f
        while (y <= h) {
            drawLine(gridColor, Offset(0f, y), Offset(w, y), strokeWidth = 1f)
            y += gridSpacing
        }

        // 4. Diagonal slice lines
        val techColor = Color(0xFF6AA7FF).copy(alpha = 0.12f)
        val diagSpacing = gridSpacing * 4
        // Each line runs from (d, 0) to (d + h, h), so starting at -h makes the first line touch
        // the bottom-left corner and no line that crosses the canvas is skipped.
        var d = -h
        while (d <= w + h) {
            drawLine(
                color = techColor,
                start = Offset(d, 0f),
                end = Offset(d + h, h),
                strokeWidth = 1f
            )
            d += diagSpacing
        }

        // 5. Static star clusters from a fixed-seed LCG (subtle sparkle)
        var rngSeed = 23063L
        for (i in 0 until 28) {
            // This is a 32-bit linear congruential step, masked to stay in range. The low 24 bits
            // scale to 0..1 and then to width or height. Three steps per dot give its x, y and
            // size.
            rngSeed = (rngSeed * 1664525L + 1013904223L) and 0xFFFFFFFFL
            val px = (rngSeed and 0xFFFFFF).toFloat() / 0xFFFFFF.toFloat() * w
            rngSeed = (rngSeed * 1664525L + 1013904223L) and 0xFFFFFFFFL
            val py = (rngSeed and 0xFFFFFF).toFloat() / 0xFFFFFF.toFloat() * h
            rngSeed = (rngSeed * 1664525L + 1013904223L) and 0xFFFFFFFFL
            // The low 8 bits map the size into 1.5..4.0 px: 0 gives 1.5 and 0xFF gives 4.0.
            val pSize = (rngSeed and 0xFF).toFloat() / 255f * 2.5f + 1.5f
            
            // The halo is six times the dot radius and is drawn first, so the solid dot sits on
            // top of it.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFF6AA7FF).copy(alpha = 0.4f), Color.Transparent),
                    center = Offset(px, py),
                    radius = pSize * 6
                ),
                radius = pSize * 6,
                center = Offset(px, py)
            )
            drawCircle(
                color = Color(0xFFAACCFF), // pale blue star
                radius = pSize,
                center = Offset(px, py)
            )
        }

        // 6. Hexagon outline near the top-left corner
        val ringColor = Color(0xFF6AA7FF).copy(alpha = 0.18f)
        val radius1 = w * 0.35f
        val center1 = Offset(-radius1 * 0.2f, -radius1 * 0.2f)
        // The seven points include angle 2π, which repeats the first point, so the six segments
        // close the shape. The centre sits above and left of the canvas, so only part of the
        // hexagon shows.
        val points = (0..6).map { index ->
            val angle = index * 2 * Math.PI / 6
            Offset(
                x = center1.x + Math.cos(angle).toFloat() * radius1,
                y = center1.y + Math.sin(angle).toFloat() * radius1
            )
        }
        for (i in 0 until 6) {
            drawLine(ringColor, points[i], points[i + 1], 2f)
        }

        // Decorative scanlines across the horizon
        val scanColor = Color(0xFF6AA7FF).copy(alpha = 0.08f)
        drawLine(scanColor, Offset(w * 0.4f, h * 0.65f), Offset(w, h * 0.65f), strokeWidth = 1f)
        drawLine(scanColor, Offset(w * 0.5f, h * 0.65f + 4f), Offset(w, h * 0.65f + 4f), strokeWidth = 1f)
    }
}
