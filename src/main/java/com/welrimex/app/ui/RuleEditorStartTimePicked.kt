/*
 * Takes a picked minute value and hands onChange a copy of rule with startMin replaced.
 */
package com.welrimex.app.ui

import com.welrimex.app.portal.PortalApi

class RuleEditorStartTimePicked(
  private val onChange: (PortalApi.Rule) -> Unit,
  private val rule: PortalApi.Rule,
) : (Int) -> Unit {
  override fun invoke(it: Int) {
      onChange(rule.copy(startMin = it))
  }
}
