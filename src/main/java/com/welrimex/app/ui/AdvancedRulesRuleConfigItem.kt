/*
 * Shows the rule configuration form for the app held in a Configuring editor. Saving replaces that
 * app's rule, logs an analytics event and resets the editor state.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.welrimex.app.analytics.Analytics
import com.welrimex.app.firewall.Rule

@Composable
fun LazyItemScope.AdvancedRulesRuleConfigItem(editor: Editor, editorState: MutableState<Editor>, context: Context, rules: MutableState<List<Rule>>) {
    // This cast throws ClassCastException unless the editor is Editor.Configuring, so call this
    // only in that state.
    val e = editor as Editor.Configuring
    RuleConfig(e.label, e.pkg, { editorState.value = Editor.None })
    { rule ->
        // Replace any existing rule for this app with the new one.
        save(context, rules, rules.value.filter { it.pkg != e.pkg } + rule)
        Analytics.event(context, "data_saving_rule_created", mapOf("kind" to "schedule"))
        editorState.value = Editor.None
    }
}
