package com.welrimex.app.trail

/** A nearby peer's invite to follow their live trail with [code]. */
data class TrailInvite(val from: String, val code: String, val label: String)
