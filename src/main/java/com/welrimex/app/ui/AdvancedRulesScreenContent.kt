/*
 * Builds the advanced rules screen as lazy list rows, chosen from the unlock flag and the current
 * editor state. The intro row comes first on every call, and while locked only the unlock tile and
 * a closing spacer follow. Once unlocked, the editor value selects the app picker, the rule
 * configurator, or the rule list with its add button, and an end spacer closes the list. Row
 * composables get the same MutableStates, so a write to editor or rules, like the add button's,
 * changes which rows the next call builds.
 */
package com.welrimex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.welrimex.app.firewall.FirewallApp
import com.welrimex.app.firewall.Rule

/**
 * Lazy list of rows for the advanced screen.
 */
internal class AdvancedRulesScreenContent(
    private val unlocked: MutableState<Boolean>,
    private val editor: MutableState<Editor>,
    private val apps: State<List<FirewallApp>?>,
    private val context: Context,
    private val rules: MutableState<List<Rule>>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        scope.item(key = null, contentType = null, content = ComposableSingletonsAdvancedRulesScreenKt.introText)
        // The locked path returns early, skipping the editor branches and the end spacer, so
        // lockedEndSpacer closes the list instead.
        if (!unlocked.value) {
            scope.item(key = null, contentType = null, content = { AdvancedRulesTileItem(unlocked) })
            scope.item(key = null, contentType = null, content = ComposableSingletonsAdvancedRulesScreenKt.lockedEndSpacer)
            return
        }
        // Read once into a local so the Configuring branch can smart-cast it and pass it typed to
        // the config item.
        val currentEditor = editor.value
        // There is no else, so an editor value matching none of the three cases leaves only the
        // intro and end spacer rows.
        when {
            (currentEditor is Editor.PickingApp) -> {
                scope.item(key = null, contentType = null, content = { AdvancedRulesPickerHeaderItem(editor) })
                scope.item(key = null, contentType = null, content = { AdvancedRulesAppPickerItem(apps, editor) })
            }
            (currentEditor is Editor.Configuring) -> {
                scope.item(key = null, contentType = null, content = { AdvancedRulesRuleConfigItem(currentEditor, editor, context, rules) })
            }
            (currentEditor == Editor.None) -> {
                scope.item(key = null, contentType = null, content = ComposableSingletonsAdvancedRulesScreenKt.yourRulesTitle)
                scope.item(key = null, contentType = null, content = ComposableSingletonsAdvancedRulesScreenKt.rulesHint)
                if (rules.value.isEmpty()) {
                    scope.item(key = null, contentType = null, content = ComposableSingletonsAdvancedRulesScreenKt.noRulesText)
                } else {
                    val items = rules.value
                    // Compose requires lazy item keys to be distinct across the list.
                    scope.items(count = items.size, key = { index ->
                        RulePkgSelector(items[index])
                    }, contentType = { null }) { index ->
                        val rule = items[index]
                        // Filters rules.value at click time rather than the captured items, so
                        // with rules for packages A, A, B, clicking either A row leaves only B.
                        RuleRow(context, rule, onClick = {
                            // Drop every rule for this rule's package, then persist the rest
                            val remaining = rules.value.filter { it.pkg != rule.pkg }
                            save(context, rules, remaining)
                        })
                    }
                }
                // remember keeps one click lambda across recompositions, and setting PickingApp
                // makes the next build show the picker header and app list.
                scope.item(key = null, contentType = null, content = {
                    Button(onClick = remember {
                        { editor.value = Editor.PickingApp }
                    }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsAdvancedRulesScreenKt.addRuleLabel)
                })
            }
        }
        scope.item(key = null, contentType = null, content = ComposableSingletonsAdvancedRulesScreenKt.endSpacer)
    }
}
