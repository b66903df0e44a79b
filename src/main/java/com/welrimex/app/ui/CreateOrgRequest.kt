/*
 * Suspend block that CreateOrgSubmit runs on the IO dispatcher; it calls PortalApi.createOrg with
 * the name and type values read when it is invoked, not when it is constructed.
 */
package com.welrimex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welrimex.app.portal.PortalApi

import kotlinx.coroutines.CoroutineScope

internal class CreateOrgRequest(
    private val context: Context,
    private val newName: MutableState<String>,
    private val newType: MutableState<String>,
) : suspend (CoroutineScope) -> PortalApi.CreateResult {

    override suspend fun invoke(scope: CoroutineScope): PortalApi.CreateResult {
        return PortalApi.createOrg(context, getNewName(newName), getNewType(newType))
    }
}
