/*
 * Switch callback that rewrites startMin and endMin together in one copy, so the pair is either
 * both set or both null; when checked, 22 * 60 gives 1320 and 6 * 60 gives 360 minutes.
 */
package com.welrimex.app.ui

import com.welrimex.app.portal.PortalApi

class RuleEditorTimeWindow(
  private val onChange: (PortalApi.Rule) -> Unit,
  private val rule: PortalApi.Rule,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
      // Enabling the window defaults it to 22:00 - 06:00; disabling clears it.
      onChange(
          rule.copy(
              startMin = if (checked) 22 * 60 else null,
              endMin = if (checked) 6 * 60 else null
          )
      )
  }
}
