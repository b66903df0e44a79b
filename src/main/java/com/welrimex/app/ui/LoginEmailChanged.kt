/*
 * Writes each edit from the email field straight into the shared email state.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class LoginEmailChanged(private val email: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        email.value = input
    }
}
