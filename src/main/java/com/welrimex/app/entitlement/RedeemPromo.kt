package com.welrimex.app.entitlement

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Unlike checkout, the promo text is sent as typed, even when blank.
 */
internal suspend fun redeemPromoCode(context: Context, promo: MutableState<String>): PromoApi.Result =
    PromoApi.redeem(context, promo.value)
