/*
 * Redeems the entered promo code off the main thread and reports the outcome through Compose
 * state. A rejected code only sets a message. An accepted one triggers an entitlement refresh, and
 * onUnlocked runs only if the SKU is now unlocked.
 */
package com.welrimex.app.entitlement

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.analytics.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun redeemPromoCode(context: Context, promo: MutableState<String>): PromoApi.Result =
    PromoApi.redeem(context, promo.value)

internal suspend fun redeemPromo(
    context: Context, sku: String, onUnlocked: () -> Unit, label: String,
    promo: MutableState<String>, applyingPromo: MutableState<Boolean>,
    pendingRef: MutableState<String?>, status: MutableState<String?>,
    promoMsg: MutableState<String?>,
) {
    val r = withContext(Dispatchers.IO) { redeemPromoCode(context, promo) }
    if (!r.ok) {
        applyingPromo.value = false
        val msg = r.message
        // Error text containing "not a redeemable" or "not an unlock", in any case, is swapped for
        // a hint to apply the code with the label button; other errors are shown as they are.
        promoMsg.value = if (msg.contains("not a redeemable", true) || msg.contains("not an unlock", true))
            "Discount code added \u2014 tap \u201c$label\u201d above to apply it."
        else msg
        return
    }
    val nowUnlocked = withContext(Dispatchers.IO) { refreshUnlocked(context, sku) }
    // Cleared only after the refresh, so the flag stays set through both IO steps.
    applyingPromo.value = false
    if (nowUnlocked) {
        Analytics.event(context, "premium_unlock_completed", mapOf("sku" to sku, "via" to "promo"))
        // Pending payment, status and promo text are all reset once the unlock is confirmed.
        pendingRef.value = null; status.value = null; promo.value = ""
        onUnlocked()
    } else {
        promoMsg.value = "Code applied \u2014 it unlocks a different feature."
    }
}
