/*
 * Draws a sign-out text button as a lazy list item; a tap calls the caller's onLogout callback
 * directly.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class OrgListViewLogout(private val onLogout: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TextButton(onClick = onLogout) { signOutLabel() }
    }
}
