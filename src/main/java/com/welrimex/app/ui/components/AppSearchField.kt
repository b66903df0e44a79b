package com.welrimex.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction

/**
 * Shared app-search input built on [OutlinedTextField].
 *
 * A single-line `search` IME-action field with a leading icon and a trailing
 * clear `IconButton` that empties [query] only while there is text to clear.
 * This component is stateless: callers own the query and pass it in along
 * with an [onQuery] sink.
 *
 * @param query The current search text, owned by the caller.
 * @param onQuery Sink invoked with the new text on every keystroke; passing
 *   `""` from the clear button resets the field.
 * @param modifier Applied to the underlying [OutlinedTextField] so callers
 *   can add padding or weight without re-implementing the field.
 * @param placeholder Hint text shown while [query] is empty.
 */
@Composable
fun AppSearchField(
    query: String,
    onQuery: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Search apps",
) {
    // fillMaxWidth is chained after the caller's modifier, so the field always fills whatever
    // width that modifier leaves it.
    OutlinedTextField(
        value = query,
        onValueChange = onQuery,
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // Clearing goes through onQuery with an empty string, because the field holds no
                // text of its own. The button exists only while query is non-empty.
                IconButton(onClick = { onQuery("") }) {
                    // The leading search icon is decorative and has a null description. This
                    // button needs one, since it has no visible text.
                    Icon(Icons.Default.Close, contentDescription = "Clear search")
                }
            }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        modifier = modifier.fillMaxWidth(),
    )
}
