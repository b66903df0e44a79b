/*
 * Chip click handler that stores its fixed type as the selected new type.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class TypeChipClick(private val type: String, private val newType: MutableState<String>) : () -> Unit {

    override fun invoke() = setNewType(newType, type)
}
