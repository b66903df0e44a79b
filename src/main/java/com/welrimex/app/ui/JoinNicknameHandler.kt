package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

/** Nickname field callback; keeps at most 40 characters. */
internal class JoinNicknameHandler(
    private val nickname: MutableState<String>,
) : (String) -> Unit {
    /**
     * Longer input is truncated rather than rejected, matching the create field.
     */
    override fun invoke(input: String) {
        nickname.value = input.take(40)
    }
}
