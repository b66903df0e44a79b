/*
 * Click handler that flips onMobile on each call, so two calls restore the original value.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class ToggleMobile(private val onMobile: MutableState<Boolean>) :
        Function0<Unit> {
    override fun invoke() {
        onMobile.value = !onMobile.value
    }
}
