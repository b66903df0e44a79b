/*
 * Wraps content in a Material 3 theme that always uses one fixed dark color scheme plus
 * welrimexTypography, so no light scheme is ever chosen here.
 */
package com.welrimex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Primary and secondary share one color; roles not listed keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF4FC3F7), onPrimary = Color(0xFF001722),
    secondary = Color(0xFF4FC3F7),
    background = Color(0xFF000000), onBackground = Color(0xFFF5F7FA),
    surface = Color(0xFF0B0D10), onSurface = Color(0xFFF5F7FA),
    surfaceVariant = Color(0xFF15181D), onSurfaceVariant = Color(0xFF9098A2),
    error = Color(0xFFFF5252), outline = Color(0xFF24282E)
)

@Composable
fun WelrimexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, typography = welrimexTypography, content = content)
}
