/*
 * A composable lambda object that shows its fixed label string as a Text.
 */
package com.welrimex.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ButtonLabel(
    private val label: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(label)
    }
}
