/*
 * No-argument callback that raises the shared version counter by one, so 3 becomes 4, each time it
 * runs.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableIntState

internal class BumpVersionAction(
    private val versionState: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        focusScreenSetVersion(versionState, focusScreenVersion(versionState) + 1)
    }
}
