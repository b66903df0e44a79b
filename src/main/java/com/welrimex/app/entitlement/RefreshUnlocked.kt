/*
 * Refreshes entitlements before checking, so the result reflects current server state.
 */
package com.welrimex.app.entitlement

import android.content.Context

internal suspend fun refreshUnlocked(context: Context, sku: String): Boolean {
    Entitlement.refresh(context)
    return Entitlement.isUnlocked(context, sku)
}
