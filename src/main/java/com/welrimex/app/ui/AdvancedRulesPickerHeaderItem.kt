/*
 * Header for the app picker. Its callback sets the shared editor state back to Editor.None.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.AdvancedRulesPickerHeaderItem(editor: MutableState<Editor>) {
    PickerHeader({ editor.value = Editor.None })
}
