/*
 * Runs a blocklist update inside runCatching, so an exception from update reaches the caller as a
 * failed Result.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.firewall.BlocklistUpdater
import kotlinx.coroutines.CoroutineScope

internal class UpdateBlocklistAction(
    private val context: Context,
) : suspend (CoroutineScope) -> Result<Int> {
    override suspend fun invoke(scope: CoroutineScope): Result<Int> =
        runCatching { BlocklistUpdater.update(context) }
}
