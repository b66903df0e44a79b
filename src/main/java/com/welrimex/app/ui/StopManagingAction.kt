/*
 * Callback that removes one package from management. FocusPrefs drops it and returns the remaining
 * set, which becomes the managed state. Then the version counter is incremented.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welrimex.app.focus.FocusPrefs

internal class StopManagingAction(
    private val context: Context,
    private val pkg: String,
    private val managedState: MutableState<Set<String>>,
    private val versionState: MutableIntState,
    private val editPkgState: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        focusScreenSetManaged(managedState, FocusPrefs.stopManaging(context, pkg))
        focusScreenSetVersion(versionState, focusScreenVersion(versionState) + 1)
        // Clearing the edit package last leaves nothing selected for editing, since the package
        // just removed is no longer managed.
        focusScreenSetEditPkg(editPkgState, null)
    }
}
