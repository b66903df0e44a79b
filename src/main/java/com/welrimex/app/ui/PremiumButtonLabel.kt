package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The unlock button's label — "Starting…" while checking out, otherwise
 * "Unlock Pro · ₦<price>" (formatted without decimals, no space after the ₦).
 * The ₦ price suffix is dropped entirely while the price hasn't loaded,
 * and "Starting…" has no price suffix.
 */
@Composable
fun RowScope.PremiumButtonLabel(busy: MutableState<Boolean>, proPrice: MutableState<Int?>) {
    Text(
        when {
            // Busy wins, so no price shows during checkout.
            busy.value -> "Starting\u2026"
            else -> {
                // "%,d" groups by the default locale: 25000 gives "Unlock Pro · ₦25,000" in
                // English.
                val price = proPrice.value
                "Unlock Pro" + (if (price != null) " \u00b7 \u20a6${"%,d".format(price)}" else "")
            }
        }
    )
}
