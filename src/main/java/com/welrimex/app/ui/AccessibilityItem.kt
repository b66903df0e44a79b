/*
 * Adapts the accessibility card into a lazy-list item; reading a11y.value during composition
 * recomposes the card when that flag flips, and clicks go to OpenAccessibilitySettings.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AccessibilityItem(
    private val a11y: MutableState<Boolean>,
    private val context: Context,
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(lazyItemScope: LazyItemScope) { A11yCard(a11y.value, OpenAccessibilitySettings(context)) }
}
