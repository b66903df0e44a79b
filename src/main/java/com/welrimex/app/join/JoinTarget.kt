package com.welrimex.app.join

/** A join intent: the typed code plus the org type ("household" = none/default). */
data class JoinTarget(val type: String, val code: String)
