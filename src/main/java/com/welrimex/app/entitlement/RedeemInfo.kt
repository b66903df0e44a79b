package com.welrimex.app.entitlement

import android.content.Context

import com.welrimex.app.earn.EarnApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Whether [sku] can be redeemed with Earn points right now and what it costs. */
suspend fun redeemInfo(context: Context, sku: String): EarnApi.RedeemInfo? =
    withContext(Dispatchers.IO) { EarnApi.redeemability(context, sku) }
