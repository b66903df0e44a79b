/*
 * Holds a private composable lambda that emits a 4 dp vertical gap, shaped to serve as a lazy list
 * item.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being private, it is reachable only from this file.
 */
private val nearbySpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(4.dp)) }
