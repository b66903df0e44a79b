/*
 * Moves kickFollowerCall onto the IO dispatcher so the caller's thread does not wait on it, and
 * returns its Boolean unchanged.
 */
package com.welrimex.app.ui

import com.welrimex.app.trail.TrailStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun kickFollowerAction(sh: TrailStore.ShareState, id: String): Boolean {
    return withContext(Dispatchers.IO) {
        com.welrimex.app.ui.kickFollowerCall(sh, id)
    }
}
