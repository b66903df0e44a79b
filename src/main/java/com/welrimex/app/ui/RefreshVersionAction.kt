/*
 * Callback that increments the shared version counter by one, the same step BumpVersionAction
 * takes, so 7 becomes 8.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableIntState

internal class RefreshVersionAction(
    private val versionState: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        focusScreenSetVersion(versionState, focusScreenVersion(versionState) + 1)
    }
}
