/*
 * Shows a small muted line with the organisation reference that WorkPrefs reads for the given
 * context.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.welrimex.app.work.WorkPrefs

class OrgRefItem(
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Item() {
        // When orgId returns null, the item emits nothing rather than an empty line.
        WorkPrefs.orgId(context)?.let { org ->
            Text(
                "Org ref: $org",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
