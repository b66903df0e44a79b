/*
 * Deletes the organization through PortalApi on the IO dispatcher, holding busy true during the
 * call, then shows a toast and calls onBack only when deletion succeeded.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.portal.PortalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ManageViewDeleteAction(
    private val onBack: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val orgId: String,
) {
    internal suspend fun invoke() {
        busy.value = true
        val ok = withContext(Dispatchers.IO) { PortalApi.deleteOrg(context, orgId) }
        busy.value = false
        if (ok) {
            showToast(context, "Deleted")
            onBack()
        } else {
            showToast(context, "Failed")
        }
    }
}
