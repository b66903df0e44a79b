/*
 * Renders the app picker inside a lazy list. Choosing an app switches the shared editor state to
 * Configuring, with that app's pkg and label.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrimex.app.firewall.FirewallApp

@Composable
fun LazyItemScope.AdvancedRulesAppPickerItem(apps: State<List<FirewallApp>?>, editor: MutableState<Editor>) {
    AppPicker(apps.value)
    { editor.value = Editor.Configuring(it.pkg, it.label) }
}
