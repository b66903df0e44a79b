package com.welrimex.app.ui

import com.welrimex.app.trail.TrailApi
import com.welrimex.app.trail.TrailStore

// Failures are ignored.
internal suspend fun kickFollowerCall(sh: TrailStore.ShareState, id: String) {
    // The result is dropped, so callers can't tell whether removal happened.
    runCatching { TrailApi.kickFollower(sh.ownerToken, id) }
}
