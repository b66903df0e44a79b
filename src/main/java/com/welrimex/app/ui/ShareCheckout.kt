package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.entitlement.UnlockApi
import com.welrimex.app.payments.BuyApi

// The remaining checkout parameters keep their defaults.
internal suspend fun shareCheckout(ctx: Context) =
    UnlockApi.checkout(ctx, "trail", BuyApi.savedEmail(ctx))
