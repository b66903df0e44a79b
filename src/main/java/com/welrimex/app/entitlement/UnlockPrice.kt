package com.welrimex.app.entitlement

import android.content.Context

import com.welrimex.app.payments.CatalogApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Unlock price for [sku] as quoted by the catalog. */
suspend fun unlockPrice(context: Context, sku: String): Int? = withContext(Dispatchers.IO) {
    // Null from the catalog passes through; the lookup runs on Dispatchers.IO.
    CatalogApi.priceFor(context, sku)
}
