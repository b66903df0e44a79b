/*
 * Suspends while EarnApi.claim runs for this context and code, returning its ActionResult.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.earn.EarnApi

internal suspend fun Context.doClaim(
    code: String
): EarnApi.ActionResult = EarnApi.claim(this, code)
