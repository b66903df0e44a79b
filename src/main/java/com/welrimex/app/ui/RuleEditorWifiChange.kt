/*
 * Checkbox callback that hands onChange a copy of the captured rule with onWifi set to the box's
 * new state.
 */
package com.welrimex.app.ui

import com.welrimex.app.portal.PortalApi

class RuleEditorWifiChange(
  private val onChange: (PortalApi.Rule) -> Unit,
  private val rule: PortalApi.Rule,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
      // The second flag maps to onWifi; package and times stay as captured.
      onChange(rule.copy(onWifi = checked))
  }
}
