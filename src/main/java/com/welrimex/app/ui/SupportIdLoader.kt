/*
 * Loads the support ID on the IO dispatcher and publishes it into the shared state that
 * CopySupportIdAction reads.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SupportIdLoader(
    private val context: Context, private val supportId: MutableState<String?>,
) {
    suspend fun load() {
        // PremiumSupportIdLoader receives the IO coroutine scope as its argument, and the state is
        // written only after it returns.
        val id = withContext(Dispatchers.IO) { PremiumSupportIdLoader(context)(this) }
        supportId.value = id
    }
}
