/*
 * Loads live trail data for a follower by passing the follow state's token to TrailApi.fetchLive;
 * the result is nullable.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.trail.TrailApi
import com.welrimex.app.trail.TrailStore

internal suspend fun followViewLive(context: Context, f: TrailStore.FollowState): TrailApi.Live? =
    TrailApi.fetchLive(context, f.token)
