/*
 * Builds the content of one lazy-list item, a tile whose contents depend on whether recording is
 * null. When a recording is running, the tile shows it with a stop button; otherwise it shows a
 * short explanation and a start button. The returned lambda captures its arguments, so the tile
 * shows the recording it was built with. Messages from either button go to status.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.trail.TrailStore
import com.welrimex.app.ui.components.Tile

/**
 * Returns a composable lambda instead of drawing directly, so a caller can hand it to a lazy
 * list's item builder.
 */
internal fun TrailItemContent(
    recording: TrailStore.Recording?,
    context: Context,
    status: MutableState<String?>,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    pendingAction: MutableState<(() -> Unit)?>,
): @Composable LazyItemScope.() -> Unit {
    return {
        Tile(spacing = 10.dp) {
            if (recording != null) {
                Text("Recording…", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // With 42 recorded points this reads "42 points · started " followed by fmtClock's
                // rendering of startedAt.
                Text(
                    "${recording.points.size} points · started ${fmtClock(recording.startedAt)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Breadcrumb(points = recording.points)
                // The click handler is built during composition, so a new one is made on every
                // recomposition. The same applies to the start button below.
                OutlinedButton(onClick = StopSharingAndSave(context, status), modifier = Modifier.fillMaxWidth(), content = StopAndSaveLabel)
            } else {
                Text(
                    "Keep a private route you can retrace later. Nothing is uploaded.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only this handler receives permLauncher and pendingAction; the stop handler
                // above gets just context and status.
                Button(
                    onClick = StartRecordingWithLocation(context, status, permLauncher, pendingAction),
                    modifier = Modifier.fillMaxWidth(),
                    content = StartRecordingLabel,
                )
            }
        }
    }
}
