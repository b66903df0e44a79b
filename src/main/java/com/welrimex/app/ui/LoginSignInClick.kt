/*
 * Runs one sign-in attempt per click. It marks the form busy, clears any earlier error, and calls
 * the portal login on the IO dispatcher. Back in the launching scope, it sends the result either
 * to the success callback or to the error text.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrimex.app.portal.PortalApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LoginSignInClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onSignedIn: () -> Unit,
    private val context: Context,
    private val email: MutableState<String>,
    private val voucher: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Setting busy first disables the sign-in button in LoginTileContent, so a second click
        // cannot start another login.
        busy.value = true
        error.value = null
        scope.launch {
            // login yields an error message, or null once signed in
            val err = withContext(Dispatchers.IO) {
                // The email and voucher are read here, inside the coroutine, so they are the
                // values current at click time.
                PortalApi.login(context, email.value, voucher.value)
            }
            // Busy is cleared on both outcomes before the result is inspected.
            busy.value = false
            if (err == null) { onSignedIn() } else { error.value = err }
        }
    }
}
