package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.trail.TrailStore
import com.welrimex.app.ui.components.Tile

/**
 * Builds a lazy-list item body rather than drawing directly. A non-null recording shows live
 * progress and the stop button; null shows the start prompt.
 */
internal fun TrailItemContent(
    recording: TrailStore.Recording?,
    context: Context,
    onStatus: (String) -> Unit,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    setPendingAction: (() -> Unit?) -> Unit,
): @Composable LazyItemScope.() -> Unit {
    return {
        Tile(spaceBelow = 10.dp) {
            if (recording != null) {
                Text("Recording…", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    "${recording.points.size} points · started ${fmtClock(recording.startedAt)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Breadcrumb(points = recording.points)
                // stopAndExport is called during composition and its result is the click handler,
                // so a new handler is built on every recomposition. The same applies to
                // startAndOpenMap below.
                OutlinedButton(onClick = stopAndExport(context, onStatus), modifier = Modifier.fillMaxWidth()) {
                    Text("Stop & export GPX")
                }
            } else {
                Text(
                    "Keep a private route you can retrace later. Nothing is uploaded.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Button(
                    onClick = startAndOpenMap(context, permLauncher, setPendingAction),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Open map & start recording") }
            }
        }
    }
}
