/*
 * Suspends on SupportIdApi.fetch and returns its result, possibly null, unchanged; the
 * CoroutineScope argument is ignored.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.payments.SupportIdApi
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the support ID from [SupportIdApi].
 */
internal class PremiumSupportIdLoader(private val context: Context) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? = SupportIdApi.fetch(context)
}
