/*
 * Returns how many entries the blocklist holds, calling ensureLoaded first so size is read only
 * after loading.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.firewall.Blocklist
import kotlinx.coroutines.CoroutineScope

internal class CountBlocklistAction(
    private val context: Context,
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        Blocklist.ensureLoaded(context)
        return Blocklist.size()
    }
}
