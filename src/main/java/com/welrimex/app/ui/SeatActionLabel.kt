/*
 * Turns a plain label into RowScope content that draws it as one Text.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun seatActionLabel(label: String): @Composable RowScope.() -> Unit = { Text(label) }
