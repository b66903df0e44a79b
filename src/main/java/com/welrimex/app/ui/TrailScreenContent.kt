/*
 * Supplies the trail screen's LazyColumn content as a function over LazyListScope, adding items in
 * a fixed order: a top spacer, then the recording, sharing and following sections, an optional
 * status line, the saved trails and a bottom spacer. The constructor only stores the state holders
 * and callbacks it is given. Each call to invoke rebuilds the item list from their current values.
 * The status, pendingAction and permLauncher holders are passed to more than one child item, so
 * those items share the same objects.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrimex.app.nearby.model.Hushpal
import com.welrimex.app.trail.TrailExport
import com.welrimex.app.trail.TrailStore
import com.welrimex.app.ui.components.Tile
import kotlinx.coroutines.CoroutineScope

/** Builds the items of the trail screen's LazyColumn. */
internal class TrailScreenContent(
    private val recording: State<TrailStore.Recording?>,
    private val context: Context,
    private val status: MutableState<String?>,
    private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pendingAction: MutableState<(() -> Unit)?>,
    private val share: State<TrailStore.ShareState?>,
    private val premium: Boolean,
    private val scope: CoroutineScope,
    private val hushpals: State<Map<String, Hushpal>>,
    private val follow: State<TrailStore.FollowState?>,
    private val saved: State<List<TrailStore.RecordedTrail>>,
) : Function1<LazyListScope, Unit> {
    /**
     * The order of the item calls below is the order of rows on screen; moving a call moves that
     * section.
     */
    override fun invoke(
        listScope: LazyListScope
    ) {
        listScope.item(content = TrailScreenSingletons.topSpacerItem)
        listScope.item(content = TrailScreenSingletons.recordSectionItem)
        listScope.item(content = TrailScreenSingletons.trailSaverTileItem)
        // The recording, share and follow items all get the same status holder, whose value is
        // shown further down as the status line.
        listScope.item {
            RecordingItem(
                recording = this@TrailScreenContent.recording,
                context = this@TrailScreenContent.context,
                status = this@TrailScreenContent.status,
                permLauncher = this@TrailScreenContent.permLauncher,
                pendingAction = this@TrailScreenContent.pendingAction,
            )
        }
        listScope.item(content = TrailScreenSingletons.shareSectionItem)
        // ShareTileContent is built here and called straight away with this item's scope as its
        // argument; FollowItemContent and PlaceTextContent below are used the same way.
        listScope.item {
            ShareTileContent(
                share = this@TrailScreenContent.share,
                premium = this@TrailScreenContent.premium,
                scope = this@TrailScreenContent.scope,
                status = this@TrailScreenContent.status,
                hushpals = this@TrailScreenContent.hushpals,
                context = this@TrailScreenContent.context,
                permLauncher = this@TrailScreenContent.permLauncher,
                pendingAction = this@TrailScreenContent.pendingAction,
            )(this)
        }
        listScope.item(content = TrailScreenSingletons.followSectionItem)
        listScope.item {
            FollowItemContent(
                follow = this@TrailScreenContent.follow,
                status = this@TrailScreenContent.status,
                scope = this@TrailScreenContent.scope,
                context = this@TrailScreenContent.context,
            )(this)
        }
        // Reading status into a local lets the null check smart-cast it, since a State's value
        // cannot be smart-cast. The line then shows the text as it was when this list was built.
        val origStatus = this.status.value
        if (origStatus != null) {
            listScope.item {
                PlaceTextContent(text = origStatus)(this)
            }
        }
        // The saved-trails header and rows are only added when at least one trail exists, so an
        // empty list adds neither.
        if (this.saved.value.isNotEmpty()) {
            listScope.item(content = TrailScreenSingletons.savedSectionItem)
            val origSaved = this.saved.value
            // Local copies let the item lambdas capture plain values rather than reaching back
            // through this@TrailScreenContent.
            val context = this.context
            // Each row's key comes from RecordedTrailIdSelector. LazyColumn requires keys to be
            // unique, so two trails that yield the same key would make it fail. A null contentType
            // puts every row in one reuse group.
            listScope.items(
                count = origSaved.size,
                key = { index ->
                    RecordedTrailIdSelector.invoke(
                        origSaved[index]
                    )
                },
                contentType = { null }
            ) { index ->
                val saved = origSaved[index]
                // Each trail card holds, top to bottom: a title row, the breadcrumb, the actions
                // row and the delete button.
                Tile(
                    spacing = 8.dp
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = saved.label,
                            modifier = Modifier.weight(1.0f),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleSmall
                        )
                        // Shows the point count with a suffix; for example, 42 points gives "42
                        // pts".
                        Text(
                            text = "${saved.points.size} pts",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Breadcrumb(saved.points)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // When mapsUrl returns null, the maps button is left out, and the weighted
                        // GPX button then fills the row alone. With both buttons present, each
                        // takes half the width.
                        val mapsUrl = TrailExport.mapsUrl(saved.points)
                        if (mapsUrl != null) {
                            OutlinedButton(
                                onClick = OpenMapsAction(
                                    context = context,
                                    url = mapsUrl
                                ),
                                modifier = Modifier.weight(1.0f),
                                content = TrailScreenSingletons.openInMapsButtonLabel
                            )
                        }
                        OutlinedButton(
                            onClick = {
                                TrailExport.shareGpx(
                                    context = context,
                                    name = saved.label,
                                    points = saved.points
                                )
                            },
                            modifier = Modifier.weight(1.0f),
                            content = TrailScreenSingletons.shareGpxLabel
                        )
                    }
                    // Calls deleteTrail with the trail's id on the first tap; this code asks for
                    // no confirmation.
                    TextButton(
                        onClick = { TrailStore.deleteTrail(id = saved.id) },
                        content = TrailScreenSingletons.deleteTrailLabel
                    )
                }
            }
        }
        // Added whether or not any saved trails exist, so it is always the last item.
        listScope.item(content = TrailScreenSingletons.bottomSpacerItem)
    }

}
