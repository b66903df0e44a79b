/*
 * Input callback that keeps only the first six characters, upper-cased, so "ab12cd9" is stored as
 * "AB12CD".
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class FollowCodeInput(private val codeState: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) { setFollowCode(codeState, v.take(6).uppercase()) }
}
