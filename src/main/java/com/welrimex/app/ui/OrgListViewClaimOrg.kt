/*
 * Forwards a claim code to PortalApi.claimOrg and returns its Boolean result as a suspend call.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.portal.PortalApi

internal suspend fun orgListViewClaimOrg(context: Context, code: String): Boolean = PortalApi.claimOrg(context, code)
