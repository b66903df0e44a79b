/*
 * Performs one redeem by sending the code through RedeemRequest on the IO dispatcher. It then
 * returns to the caller's context, clears the busy flag and shows the result's message. On success
 * it also refreshes entitlements and resets the form.
 */
package com.welrimex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welrimex.app.entitlement.Entitlement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RedeemHandler(
    private val context: Context,
    private val redeemCode: MutableState<String>,
    private val redeeming: MutableState<Boolean>,
    private val entRefresh: MutableIntState,
    private val showRedeem: MutableState<Boolean>,
) {
    suspend fun run() {
        // Redeem runs off the main thread. Refreshes + clears on success.
        val r = withContext(Dispatchers.IO) {
            RedeemRequest(context, redeemCode).send()
        }
        // Cleared for any returned result, so the label goes back to "Redeem" after a failure too.
        redeeming.value = false
        Toast.makeText(context, r.message, Toast.LENGTH_LONG).show()
        // On failure the entered code and the showRedeem flag stay unchanged.
        if (r.ok) {
            // Entitlements refresh first, and then the counter bump makes PremiumCardItem
            // recompose.
            Entitlement.refreshAsync(context)
            entRefresh.intValue++              // re-render Premium card
            redeemCode.value = ""; showRedeem.value = false
        }
    }
}
