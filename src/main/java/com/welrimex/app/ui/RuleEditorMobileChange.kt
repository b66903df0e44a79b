/*
 * Checkbox callback that sends onChange a copy of the captured rule with the mobile-data flag set
 * to the box's new state.
 */
package com.welrimex.app.ui

import com.welrimex.app.portal.PortalApi

class RuleEditorMobileChange(
  private val onChange: (PortalApi.Rule) -> Unit,
  private val rule: PortalApi.Rule,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
      // The first flag maps to onMobile; other fields stay from the captured rule.
      onChange(rule.copy(onMobile = checked))
  }
}
