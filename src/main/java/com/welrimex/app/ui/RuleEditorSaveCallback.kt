package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class RuleEditorSaveCallback(
    private val status: MutableState<String?>,
    private val refreshKey: MutableState<Int>,
) : (String) -> Unit {
    // Shows the result message and bumps the refresh key so the rule reloads.
    override fun invoke(
        msg: String,
    ) {
        // Shares status with the spend card; the latest message replaces the earlier one.
        status.value = msg; refreshKey.value++
        }
}
