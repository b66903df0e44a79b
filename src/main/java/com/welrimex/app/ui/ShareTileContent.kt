/*
 * Renders the sharing tile in a list. While a share state exists, it shows the active share with a
 * stop-and-revoke action. Otherwise it shows a starter that offers the hushpal names, and starting
 * a share first goes through the location-permission check. Both paths write their messages into
 * the shared status state.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.welrimex.app.nearby.model.Hushpal
import com.welrimex.app.trail.TrailStore
import com.welrimex.app.ui.components.Tile
import kotlinx.coroutines.CoroutineScope

internal class ShareTileContent(
  private val share: State<TrailStore.ShareState?>,
  private val premium: Boolean,
  private val scope: CoroutineScope,
  private val status: MutableState<String?>,
  private val hushpals: State<Map<String, Hushpal>>,
  private val context: Context,
  private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  private val pendingAction: MutableState<(() -> Unit)?>,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
    // The share is read once, so the null check and the card use the same value.
    val sh = share.value
    Tile(padding = 10.dp) {
      if (sh != null) {
        SharingCard(
          sh,
          action = stopAndRevoke(sh, scope) { status.value = it },
        )
      } else {
        // Only hushpal names are passed on, in the map's value order, and the map keys are
        // dropped.
        val names = hushpals.value.values.map { it.name }
        ShareStarter(
          isPremium = premium,
          hushpalNames = names,
          onStart = { label ->
            // Sharing only starts once location permission is available.
            withLocation(context, permLauncher, pendingAction, startAndShare(scope, label, context) { status.value = it })
          },
        )
      }
    }
  }
}
