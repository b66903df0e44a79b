/*
 * No-argument callback that clears the package being edited by setting the edit state to null.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class ClearEditPkgAction(
    private val editPkgState: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        focusScreenSetEditPkg(editPkgState, null)
    }
}
