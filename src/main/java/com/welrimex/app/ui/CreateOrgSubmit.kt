/*
 * Coroutine body behind the create button. It runs CreateOrgRequest on the IO dispatcher, then
 * resumes on the launching context, clears busy and takes one of three outcomes: checkout for
 * payment, success with a list reload, or an error status.
 */
package com.welrimex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welrimex.app.portal.PortalApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateOrgSubmit(
    private val context: Context,
    private val newName: MutableState<String>,
    private val newType: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val pendingOrgRef: MutableState<String?>,
    private val status: MutableState<String?>,
    private val orgs: MutableState<List<PortalApi.Org>>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = withContext(
            Dispatchers.IO,
            CreateOrgRequest(context, newName, newType),
        )
        // Cleared before branching, so the button leaves its working state whichever branch runs.
        setBusy(busy, false)
        // Payment takes priority over success. A result with needsPayment but a null
        // authorizationUrl skips this branch and falls through to the later checks.
        if (result.needsPayment && result.authorizationUrl != null) {
            // Payment required: remember the pending org and open the checkout page.
            setPendingOrgRef(pendingOrgRef, result.ref)
            setStatus(status, "Opening payment…")
            openTab(context, result.authorizationUrl)
        } else if (result.ok && result.created) {
            setNewName(newName, "")
            setStatus(status, "Created.")
            orgListViewReload(context, orgs)
        } else {
            setStatus(status, result.error ?: "Couldn't create the organisation.")
        }
    }
}
