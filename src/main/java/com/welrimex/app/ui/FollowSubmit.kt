/*
 * Submit callback that reads the current code and name from their states and passes both to
 * onFollow, trimming only the name.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class FollowSubmit(
    private val onFollow: (String, String) -> Unit,
    private val codeState: MutableState<String>,
    private val nameState: MutableState<String>,
) : () -> Unit {
    override fun invoke() { onFollow(followCode(codeState), followName(nameState).trim()) }
}
