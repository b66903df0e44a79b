package com.welrimex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bottom-end green/grey presence dot anchored to the avatar's lower-right
 * corner, ringed with the surface color.
 *
 * Green when [connected], otherwise the `onSurfaceVariant` color.
 *
 * Renders unconditionally — callers decide when the dot is appropriate. Must
 * be invoked inside a [BoxScope] (e.g. the avatar content of
 * `ConversationRow`).
 */
@Composable
fun BoxScope.ConversationRowStatusDot(connected: Boolean) {
    // The surface circle is 13dp. The 1.5dp padding leaves a 10dp colored dot inside a 1.5dp
    // surface ring. Swapping the two backgrounds would invert ring and dot.
    Box(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .size(13.dp)
            .background(MaterialTheme.colorScheme.surface, CircleShape)
            .padding(1.5.dp)
            .background(
                if (connected) green else MaterialTheme.colorScheme.onSurfaceVariant,
                CircleShape,
            ),
    )
}
