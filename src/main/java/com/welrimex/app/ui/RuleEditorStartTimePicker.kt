/*
 * Opens pickTime at rule.startMin, or at 0 when it is null, and sends the chosen value through
 * RuleEditorStartTimePicked, which calls onChange.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.portal.PortalApi

class RuleEditorStartTimePicker(
  private val context: Context,
  private val rule: PortalApi.Rule,
  private val onChange: (PortalApi.Rule) -> Unit,
) : () -> Unit {
  override fun invoke() {
      pickTime(context, rule.startMin ?: 0, RuleEditorStartTimePicked(onChange, rule))
  }
}
