/*
 * Renders one list item for following a shared trail. If a follow state exists, it shows the
 * followed trail with a stop action. Otherwise it shows a starter that joins a share by code and
 * display name, then stores the result.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrimex.app.trail.TrailApi
import com.welrimex.app.trail.TrailStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FollowItemContent(
  private val follow: State<TrailStore.FollowState?>,
  private val status: MutableState<String?>,
  private val scope: CoroutineScope,
  private val context: Context,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
    // Reading the state here makes this item recompose whenever the follow state changes.
    val state = follow.value
    if (state != null) {
      FollowView(
        state = state,
        onStopFollowing = {
          TrailStore.clearFollow()
          status.value = "Stopped following."
        },
      )
    } else {
      FollowStarter { code, displayName ->
        scope.launch {
          status.value = "Connecting…"
          // The join request runs on the IO dispatcher, and the status writes around it run on the
          // scope's own context.
          val r = withContext(Dispatchers.IO) { TrailApi.joinShare(context, code, displayName) }
          // A follow is stored only when the join succeeded and returned both a token and a share
          // id, and a missing label becomes an empty string.
          if (r.ok && r.token != null && r.shareId != null) {
            TrailStore.setFollow(TrailStore.FollowState(r.token, r.shareId, r.label ?: ""))
            status.value = null
          } else {
            // A failed join shows the returned error text, or a generic message when none is
            // given.
            status.value = r.error ?: "Couldn't follow that trail."
          }
        }
      }
    }
  }
}
