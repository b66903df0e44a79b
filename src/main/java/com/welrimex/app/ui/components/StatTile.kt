package com.welrimex.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A figure with its label, an optional line below and an optional sparkline of [daily] values. */
@Composable
fun StatTile(label: String, primary: String, subtitle: String? = null, daily: List<Float>? = null, color: Color? = null) {
    val accent = color ?: MaterialTheme.colorScheme.primary
    Tile(spacing = 4.dp) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(primary, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = accent)
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (daily != null && daily.size > 1) {
            Canvas(Modifier.fillMaxWidth().height(32.dp)) {
                val max = daily.max().takeIf { it > 0f } ?: 1f
                val step = size.width / (daily.size - 1)
                for (i in 1 until daily.size) {
                    drawLine(
                        accent,
                        Offset((i - 1) * step, size.height * (1 - daily[i - 1] / max)),
                        Offset(i * step, size.height * (1 - daily[i] / max)),
                        strokeWidth = 2.dp.toPx(),
                    )
                }
            }
        }
    }
}
