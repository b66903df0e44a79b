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

private val lambda1: @Composable RowScope.() -> Unit = { Text("App info") }

private val lambda2: @Composable RowScope.() -> Unit = { Text("Uninstall") }

private val lambda3: @Composable RowScope.() -> Unit = { Text("Open WhatsApp") }

internal val lambda4: @Composable () -> Unit = {
    TextButton(onClick = { PendingTrailInvite.clear() }) { Text("Decline") }
}

private val lambda5: @Composable () -> Unit = { Icon(Icons.Filled.LocationOn, null) }

private val lambda6: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }

private val lambda7: @Composable LazyItemScope.() -> Unit = { LinkedDevicesCard() }

private val lambda8: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
