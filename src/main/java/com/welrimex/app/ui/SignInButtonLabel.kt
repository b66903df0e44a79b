/*
 * Shows the sign-in button's label, switching to progress wording while busy is true.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SignInButtonLabel(busy: Boolean) {
    Text(if (busy) "Signing in…" else "Sign in")
}
