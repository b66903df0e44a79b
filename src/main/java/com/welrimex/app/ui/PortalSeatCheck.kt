/*
 * Forwards an organisation id and reference to PortalApi.verifySeat and returns its Boolean
 * unchanged.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.portal.PortalApi

internal suspend fun verifySeatCheck(context: Context, orgId: String, ref: String): Boolean =
    PortalApi.verifySeat(context, orgId, ref)
