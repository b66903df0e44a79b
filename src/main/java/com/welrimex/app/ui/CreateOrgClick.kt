/*
 * Click handler that starts creating an organisation: it sets busy, clears any old status, then
 * launches CreateOrgSubmit with the same shared state holders.
 */
package com.welrimex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welrimex.app.portal.PortalApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateOrgClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val context: Context,
    private val newName: MutableState<String>,
    private val newType: MutableState<String>,
    private val pendingOrgRef: MutableState<String?>,
    private val orgs: MutableState<List<PortalApi.Org>>,
) : () -> kotlin.Unit {

    override fun invoke() {
        // Set before the launch so the button shows its working label at once; CreateOrgSubmit
        // clears it when the request returns.
        setBusy(busy, true)
        setStatus(status, null)
        scope.launch(
            block = CreateOrgSubmit(context, newName, newType, busy, pendingOrgRef, status, orgs),
        )
    }
}
