/*
 * Click callback that turns one point's latitude and longitude into a map link and opens it. The
 * point is fixed when the callback is built, so a newer point needs a new instance.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.trail.TrailApi
import com.welrimex.app.trail.TrailExport

internal class FollowViewOpenMaps(
    private val context: Context,
    private val last: TrailApi.Point,
) : () -> Unit {
    override fun invoke() {
        TrailExport.openMaps(context, TrailExport.pointUrl(last.lat, last.lng))
    }
}
