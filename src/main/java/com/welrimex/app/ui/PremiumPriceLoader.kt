package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.payments.CatalogApi
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the current `pro` price from the catalog for the unlock button.
 * When it is `null` the button shows no price at all.
 */
internal class PremiumPriceLoader(private val context: Context) : suspend (CoroutineScope) -> Int? {
    /**
     * Same "pro" key that checkout sends, so the shown price matches the SKU bought.
     */
    override suspend fun invoke(scope: CoroutineScope): Int? = CatalogApi.priceFor(context, "pro")
}
