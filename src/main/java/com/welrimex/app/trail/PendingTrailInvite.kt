package com.welrimex.app.trail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the latest trail invite from a nearby peer until the user accepts or declines it. */
object PendingTrailInvite {
    var value: TrailInvite? by mutableStateOf(null)
        private set

    fun set(invite: TrailInvite?) { value = invite }

    fun clear() { value = null }
}
