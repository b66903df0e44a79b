/*
 * Opens pickTime at rule.endMin, or at 0 when it is null, and sends the result through
 * RuleEditorEndTimePicked to onChange.
 */
package com.welrimex.app.ui

import android.content.Context
import com.welrimex.app.portal.PortalApi

class RuleEditorEndTimePicker(
  private val context: Context,
  private val rule: PortalApi.Rule,
  private val onChange: (PortalApi.Rule) -> Unit,
) : () -> Unit {
  override fun invoke() {
      pickTime(context, rule.endMin ?: 0, RuleEditorEndTimePicked(onChange, rule))
  }
}
