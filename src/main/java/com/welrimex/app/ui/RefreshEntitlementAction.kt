/*
 * A suspending function object that returns the Boolean result of Entitlement.refresh for its held
 * context.
 */
package com.welrimex.app.ui

import android.content.Context

import com.welrimex.app.entitlement.Entitlement

import kotlinx.coroutines.CoroutineScope

private class RefreshEntitlementAction(
    private val context: Context,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = Entitlement.refresh(context)
}
