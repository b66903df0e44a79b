/*
 * Returns whatever Entitlement.refresh reports for the given context.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.entitlement.Entitlement

internal fun syncEntitlements(context: Context): Boolean =
    Entitlement.refresh(context)
