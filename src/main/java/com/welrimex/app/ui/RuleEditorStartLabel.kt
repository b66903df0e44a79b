/*
 * Composable label that renders "From " followed by minToTime of rule.startMin, using 0 when
 * startMin is null.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrimex.app.portal.PortalApi

class RuleEditorStartLabel(private val rule: PortalApi.Rule) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
      Text("From ${minToTime(rule.startMin ?: 0)}")
  }
}
