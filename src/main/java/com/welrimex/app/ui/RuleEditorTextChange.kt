/*
 * Text-field callback that puts each new string into the rule's pkg and passes that copy to
 * onChange.
 */
package com.welrimex.app.ui

import com.welrimex.app.portal.PortalApi

class RuleEditorTextChange(
  private val onChange: (PortalApi.Rule) -> Unit,
  private val rule: PortalApi.Rule,
) : (String) -> Unit {
  override fun invoke(it: String) {
      onChange(rule.copy(pkg = it))
  }
}
