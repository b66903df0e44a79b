/*
 * Two-argument callback for toggling whether one package is managed. FocusPrefs persists the
 * change and returns the resulting set, which replaces the managed state. After that, the version
 * counter rises by one.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welrimex.app.focus.FocusPrefs

internal class SetManagedHandler(
    private val context: Context,
    private val managedState: MutableState<Set<String>>,
    private val versionState: MutableIntState,
) : Function2<String, Boolean, Unit> {
    override fun invoke(pkg: String, enabled: Boolean) {
        focusScreenSetManaged(managedState, FocusPrefs.setManaged(context, pkg, enabled))
        focusScreenSetVersion(versionState, focusScreenVersion(versionState) + 1)
    }
}
