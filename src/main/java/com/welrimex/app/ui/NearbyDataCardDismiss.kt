package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

/**
 * Dismisses the Nearby data card's confirm: a small named `() -> Unit`
 * that clears the confirm state.
 */
internal class NearbyDataCardDismiss(private val confirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only the confirm flag is cleared; nothing else on the card changes.
        confirm.value = false
    }
}
