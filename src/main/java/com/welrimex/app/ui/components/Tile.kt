package com.welrimex.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The card every screen builds on: a rounded surface with an optional title and description above
 * its content. Clickable when [onClick] is given; [highlight] rings it in the primary colour,
 * [outlined] in the outline colour.
 */
@Composable
fun Tile(
    modifier: Modifier = Modifier,
    title: String? = null,
    description: String? = null,
    onClick: (() -> Unit)? = null,
    padding: Dp = 16.dp,
    spacing: Dp = 8.dp,
    radius: Dp = 16.dp,
    highlight: Boolean = false,
    outlined: Boolean = false,
    centerContent: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    val border = when {
        highlight -> BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
        outlined -> BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        else -> null
    }
    val body: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxWidth().padding(padding),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = if (centerContent) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            title?.let { Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
            description?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            content()
        }
    }
    if (onClick != null) {
        Surface(onClick, modifier.fillMaxWidth(), shape = shape, color = MaterialTheme.colorScheme.surfaceVariant, border = border, content = body)
    } else {
        Surface(modifier.fillMaxWidth(), shape = shape, color = MaterialTheme.colorScheme.surfaceVariant, border = border, content = body)
    }
}
