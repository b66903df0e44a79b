/*
 * Draws one organisation's card body inside a column. A full-width row holds the name on the left
 * and the type on the right, and a smaller line below it shows seat usage and the join code.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.welrimex.app.portal.PortalApi

internal class OrgRowContent(private val org: PortalApi.Org) {

    @Composable
    @JvmName("Content")
    fun ColumnScope.Content() {
        // SpaceBetween pushes the name and type to opposite edges, and vertical centring lines up
        // the two different text sizes.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(org.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(org.type, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        }
        // For example, seats 3, seatLimit 10 and code AB12 give "3/10 seats · code AB12".
        Text(
            "${org.seats}/${org.seatLimit} seats · code ${org.code}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
