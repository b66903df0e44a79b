/*
 * Handles edits to an app's minute limit by updating the text state, saving the limit through
 * FocusPrefs, then calling onChanged.
 */
package com.welrimex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.welrimex.app.focus.FocusPrefs

class AppLimitChangeHandler(
    private val context: Context,
    private val pkg: String,
    private val onChanged: () -> Unit,
    private val limit: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Non-digits are dropped, so "1a5" becomes "15"; an empty result, or digits too large for
        // Int, saves 0.
        val cleaned = v.filter(Char::isDigit)
        limit.value = cleaned
        FocusPrefs.setLimitMinutes(context, pkg, cleaned.toIntOrNull() ?: 0)
        onChanged()
    }
}
