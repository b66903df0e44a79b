/*
 * Shows the redeem button text and switches to a progress label while the shared redeeming flag is
 * true.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RedeemButtonLabel(private val redeeming: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // RedeemClick sets the flag before it launches the request, and RedeemHandler clears it
        // once the request returns.
        Text(if (redeeming.value) "Redeeming…" else "Redeem")
    }
}
