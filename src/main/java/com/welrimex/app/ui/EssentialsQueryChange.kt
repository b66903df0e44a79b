/*
 * Stores each edit of the essentials search text into the shared query state.
 */
package com.welrimex.app.ui

import androidx.compose.runtime.MutableState

internal class EssentialsQueryChange(
    private val query: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(text: String) {
        query.value = text
    }
}
