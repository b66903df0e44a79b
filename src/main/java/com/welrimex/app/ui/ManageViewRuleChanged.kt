/*
 * Writes an edited rule back in place by replacing the entry at a fixed index in the shared list.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.welrimex.app.portal.PortalApi

internal class ManageViewRuleChanged(
    private val rules: SnapshotStateList<PortalApi.Rule>,
    private val index: Int,
) : (PortalApi.Rule) -> Unit {
    override fun invoke(rule: PortalApi.Rule) {
        rules[index] = rule
    }
}
