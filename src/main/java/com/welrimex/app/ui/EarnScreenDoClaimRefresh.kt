/*
 * Hands this context to Entitlement.refresh and returns its Boolean result.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.entitlement.Entitlement

internal fun Context.doClaimRefresh(): Boolean = Entitlement.refresh(this)
