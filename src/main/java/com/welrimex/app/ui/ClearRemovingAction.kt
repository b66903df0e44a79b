/*
 * Implements a no-argument function that empties a shared Compose state slot holding a Hushpal
 * whenever it is called.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState
import com.welrimex.app.nearby.model.Hushpal

/** Clears the hushpal pending removal. */
internal class ClearRemovingAction(private val removing: MutableState<Hushpal?>) : () -> Unit {
    override fun invoke() {
        removing.value = null
    }
}
