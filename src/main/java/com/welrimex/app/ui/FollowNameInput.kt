/*
 * Input callback that cuts a typed name to its first 40 characters before storing it.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class FollowNameInput(private val nameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) { setFollowName(nameState, v.take(40)) }
}
