/*
 * Deletes the rule at a fixed index from the shared list, so later rules shift down one place.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.welrimex.app.portal.PortalApi

internal class ManageViewRuleRemover(
    private val rules: SnapshotStateList<PortalApi.Rule>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        rules.removeAt(index)
    }
}
