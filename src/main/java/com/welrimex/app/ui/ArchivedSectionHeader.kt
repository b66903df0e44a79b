/*
 * Draws the header row for the archived conversations: an archive icon, a label with the archived
 * count, and an arrow showing whether the section is open. Tapping anywhere on the row flips the
 * shared showArchived state through ToggleArchivedAction. The same state is read here to pick the
 * arrow, so the header redraws whenever it changes.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.welrimex.app.nearby.model.Conversation

/** Clickable header that expands or collapses the archived conversations. */
@Composable
internal fun LazyItemScope.ArchivedSectionHeader(
    showArchived: MutableState<Boolean>,
    archived: List<Conversation>,
) {
    // The toggle action is remembered without a key, so it keeps the first showArchived it was
    // given. clip comes before clickable so the ripple stays inside the 12dp rounded corners.
    // padding comes after clickable so the padded area also takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = remember { ToggleArchivedAction(showArchived) })
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription makes screen readers skip this decorative icon; the label
        // carries the meaning.
        Icon(
            Icons.Filled.Archive,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.size(10.dp))
        // weight(1f) gives the label all leftover width, pushing the arrow to the row's end; three
        // archived items read "Archived (3)".
        Text(
            "Archived (${archived.size})",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Shows the up arrow when showArchived is true (expanded) and the down arrow when it is
        // false.
        Icon(
            if (showArchived.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
