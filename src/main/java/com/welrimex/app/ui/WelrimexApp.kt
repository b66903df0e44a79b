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

internal val lambda1: @Composable RowScope.() -> Unit = { Text("App info") }

internal val lambda2: @Composable RowScope.() -> Unit = { Text("Uninstall") }

internal val lambda3: @Composable RowScope.() -> Unit = { Text("Open WhatsApp") }

internal val lambda4: @Composable () -> Unit = {
    TextButton(onClick = { PendingTrailInvite.clear() }) { Text("Decline") }
}

internal val lambda5: @Composable () -> Unit = { Icon(Icons.Filled.LocationOn, null) }

internal val lambda6: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }

internal val lambda7: @Composable LazyItemScope.() -> Unit = { LinkedDevicesCard() }

internal val lambda8: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
