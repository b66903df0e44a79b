/*
 * Supplies small building blocks for the Home list: fixed spacer rows, a hint card, an upgrade
 * card and a row that stacks Settings and Fraud Shield. The spacer lambdas are stored once in an
 * object, so every use passes the same function value rather than a new one per composition. The
 * cards pass the caller's modifier to their tile, and the combined row builds each item from its
 * factory and calls it with the current LazyItemScope.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upgrade
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrimex.app.ui.components.ListRowTile
import com.welrimex.app.ui.components.Tile

/** The Home list's standard gap, in dp. */
const val HUSH_SPACE_MD = 16

/** The Home list's fixed rows: gaps between its groups. */
internal object ComposableSingletonsHomeScreenKt {
    /**
     * The four inner gaps are 4 dp each, and bottomGap alone is 24 dp, which leaves extra room
     * under the last row.
     */
    val gapAfterActions: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
    val gapBeforeHelp: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
    val gapAfterHelp: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
    val gapAfterUpgrade: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
    val bottomGap: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
}

/** A hint card. */
@Composable
internal fun HelpBanner(modifier: Modifier = Modifier, text: String) {
    Tile(modifier) { Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
}

/** The card that leads to the tab [onTap] opens. */
@Composable
internal fun UpgradeCard(modifier: Modifier = Modifier, onTap: () -> Unit) {
    ListRowTile(title = "Upgrade", modifier = modifier, icon = Icons.Filled.Upgrade, showChevron = true, onClick = onTap)
}

/** The Home list's Settings and Fraud Shield rows. */
@Composable
internal fun LazyItemScope.SettingsAndFraudShieldRows(onDetail: (DetailRoute) -> Unit) {
    Column {
        // SettingsItem(onDetail) returns a function of the item scope, so it is called with this
        // row's LazyItemScope receiver.
        SettingsItem(onDetail)(this@SettingsAndFraudShieldRows)
        Spacer(Modifier.height(12.dp))
        FraudShieldItem(onDetail)(this@SettingsAndFraudShieldRows)
    }
}
