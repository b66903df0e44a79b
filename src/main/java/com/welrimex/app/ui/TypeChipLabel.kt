/*
 * Composable chip label that shows the type string exactly as given.
 */
package com.welrimex.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TypeChipLabel(private val type: String) {

    @Composable
    @JvmName("Content")
    fun Content() = Text(type)
}
