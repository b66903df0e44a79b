package com.welrimex.app.trail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A trail code a nearby contact sent us, with who sent it and the trail's label. */
data class TrailInvite(val from: String, val code: String, val label: String)

/** Holds the last trail invite received over Nearby until the user accepts or declines it. */
object PendingTrailInvite {
    var value: TrailInvite? by mutableStateOf(null)
        private set

    fun set(invite: TrailInvite) { value = invite }

    fun clear() { value = null }
}
