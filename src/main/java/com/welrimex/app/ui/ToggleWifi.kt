/*
 * Click handler that inverts onWifi on each call, so calling it twice leaves the value unchanged.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class ToggleWifi(private val onWifi: MutableState<Boolean>) :
        Function0<Unit> {
    override fun invoke() {
        onWifi.value = !onWifi.value
    }
}
