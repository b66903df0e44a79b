/*
 * Passes through PortalApi.checkSession's nullable Boolean unchanged for the given context.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.portal.PortalApi

class PortalScreenOkCheck(private val context: Context) {
  fun check(): Boolean? = PortalApi.checkSession(context)
}
