/*
 * Adds the sign-in form to a lazy list as a single item: LoginTileContent inside a Tile with 10 dp
 * spacing, given every state holder and callback unchanged.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.welrimex.app.ui.components.Tile
import kotlinx.coroutines.CoroutineScope

internal fun LazyListScope.LoginItem(
    email: MutableState<String>,
    voucher: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    onSignedIn: () -> Unit,
    context: Context,
) {
    // One item, so the whole form scrolls as one entry of the list.
    item {
        Tile(spacing = 10.dp) {
            LoginTileContent(email, voucher, error, busy, scope, onSignedIn, context)
        }
    }
}
