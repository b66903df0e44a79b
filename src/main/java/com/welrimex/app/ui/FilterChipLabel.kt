/*
 * Wraps a fixed string as a composable lambda that renders it as Material 3 text.
 */
package com.welrimex.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FilterChipLabel(private val label: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() { Text(label) }
}
