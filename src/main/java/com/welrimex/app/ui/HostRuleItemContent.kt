package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.welrimex.app.firewall.FirewallPrefs

// One row per host rule; removing a rule reloads both rule sets.
internal fun LazyListScope.hostRuleItemContent(
    rules: List<Pair<String, Boolean>>,
    context: Context,
    blocks: MutableState<Set<String>>,
    allows: MutableState<Set<String>>
) {
                items(rules) { (pattern, isBlock) ->
                    HostRuleRow(pattern, isBlock) {
                        // Removal is by pattern only, and the isBlock flag is not passed.
                        FirewallPrefs.removeHostRule(context, pattern)
                        // Both sets reload because the removed pattern may have been a block or an
                        // allow.
                        reload(context, blocks, allows)
                    }
                }
}
