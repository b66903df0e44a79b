/*
 * Keeps small composable lambdas as top-level values, so callers can pass the same instance as a
 * slot instead of building a new lambda at each use. The RowScope ones fit button content slots,
 * and the LazyItemScope ones fit lazy list item bodies.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrimex.app.trail.PendingTrailInvite

internal val appInfoLabel: @Composable RowScope.() -> Unit = { Text("App info") }

internal val uninstallLabel: @Composable RowScope.() -> Unit = { Text("Uninstall") }

internal val openWhatsAppLabel: @Composable RowScope.() -> Unit = { Text("Open WhatsApp") }

/**
 * Tapping Decline only calls PendingTrailInvite.clear(), and the button takes no callback of its
 * own.
 */
internal val declineInviteButton: @Composable () -> Unit = {
    TextButton(onClick = { PendingTrailInvite.clear() }) { Text("Decline") }
}

/**
 * A null content description leaves this icon without an accessibility label.
 */
internal val trailInviteIcon: @Composable () -> Unit = { Icon(Icons.Filled.LocationOn, null) }

internal val linkedDevicesSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }

internal val linkedDevicesItem: @Composable LazyItemScope.() -> Unit = { LinkedDevicesCard() }

internal val scanBottomSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
