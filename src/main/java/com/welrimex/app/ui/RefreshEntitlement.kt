package com.welrimex.app.ui

import android.content.Context

import com.welrimex.app.entitlement.Entitlement

import kotlinx.coroutines.CoroutineScope

/** Shield tile: re-reads the Pro entitlement for [context]. */
internal fun refreshEntitlement(context: Context): suspend CoroutineScope.() -> Boolean = {
    Entitlement.refresh(context)
}
