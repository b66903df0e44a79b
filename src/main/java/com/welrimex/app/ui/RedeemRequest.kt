/*
 * Wraps a single PromoApi.redeem call made with the code's current value, and RedeemHandler runs
 * it on the IO dispatcher.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.entitlement.PromoApi

internal class RedeemRequest(
    private val context: Context,
    private val redeemCode: MutableState<String>,
) {
    fun send(): PromoApi.Result =
        PromoApi.redeem(context, redeemCode.value)
}
