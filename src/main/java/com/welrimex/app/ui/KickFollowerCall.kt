package com.welrimex.app.ui

import com.welrimex.app.trail.TrailApi
import com.welrimex.app.trail.TrailStore

// True when the server removed the follower; a failure or a thrown error gives false.
internal suspend fun kickFollowerCall(sh: TrailStore.ShareState, id: String): Boolean =
    runCatching { TrailApi.kickFollower(sh.ownerToken, id) }.getOrDefault(false)
