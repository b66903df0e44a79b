/*
 * Refreshes the org list after applying any pending org claim, which runs on the IO dispatcher;
 * the reload starts only after that claim returns.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.portal.PortalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OrgListViewLoad(
    private val pendingOrgRef: MutableState<String?>,
    private val context: Context,
    private val orgs: MutableState<List<PortalApi.Org>>,
) {
    suspend fun load() {
        // Apply a pending org change off the main thread before refreshing the list.
        val pending = pendingOrgRef.value
        if (pending != null) {
            // Cleared before claiming, so a later load() won't claim the same org again.
            pendingOrgRef.value = null
            withContext(Dispatchers.IO) { orgListViewClaimOrg(context, pending) }
        }
        orgListViewReload(context, orgs)
    }
}
