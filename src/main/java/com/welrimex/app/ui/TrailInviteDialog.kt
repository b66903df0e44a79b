package com.welrimex.app.ui

import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.welrimex.app.trail.PendingTrailInvite
import com.welrimex.app.trail.TrailApi
import com.welrimex.app.trail.TrailInvite
import com.welrimex.app.trail.TrailStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A nearby contact's invite to watch their live trail; Accept joins the share and follows it. */
@Composable
fun TrailInviteDialog(invite: TrailInvite, onFollowing: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { PendingTrailInvite.clear() },
        icon = trailInviteIcon,
        title = { Text("${invite.from} shared their live trail") },
        text = { Text(invite.label.ifBlank { "Follow their journey live until they stop sharing." }) },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    val r = withContext(Dispatchers.IO) { TrailApi.joinShare(context, invite.code) }
                    // Cleared once answered: clearing closes the dialog, and its scope with it.
                    PendingTrailInvite.clear()
                    if (r.ok && r.token != null && r.shareId != null) {
                        TrailStore.setFollow(TrailStore.FollowState(r.token, r.shareId, r.label ?: ""))
                        onFollowing()
                    } else {
                        Toast.makeText(context, r.error ?: "Couldn't follow that trail.", Toast.LENGTH_SHORT).show()
                    }
                }
            }) { Text("Accept") }
        },
        dismissButton = declineInviteButton,
    )
}
