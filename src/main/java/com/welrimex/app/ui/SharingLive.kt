/*
 * Loads live trail data for the sharer by passing the share's owner token to TrailApi.fetchLive;
 * the result is nullable.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.trail.TrailApi
import com.welrimex.app.trail.TrailStore

internal suspend fun sharingLive(context: Context, sh: TrailStore.ShareState): TrailApi.Live? =
    TrailApi.fetchLive(context, sh.ownerToken)
