/*
 * Builds the home screen's scrolling list by being applied to a LazyListScope, where each call
 * appends a fixed run of items: spacers, a help banner, an upgrade card, settings rows, feature
 * tiles, and a watchlist section. The constructor values only choose the banner text, and the two
 * callbacks receive every tap, onTab with a tab index and onDetail with a DetailRoute. The order
 * of the item calls in invoke is the order on screen, so moving a call moves its row.
 */
package com.welrimex.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrimex.app.ui.components.ListRowTile
import com.welrimex.app.ui.components.SectionHeader

/**
 * Every field is a val, so the banner text changes only when a new instance is built with new
 * hasAccess, bytes or cost values.
 */
internal class HomeScreenLazyColumnContent(
    private val hasAccess: Boolean,
    private val cost: Double?,
    private val bytes: Long,
    private val onTab: (Int) -> Unit,
    private val onDetail: (DetailRoute) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
      // Two spacer items in a row come before the banner, so the gap above it is the sum of both.
      scope.item(content = ComposableSingletonsHomeScreenKt.gapAfterActions)
      scope.item(content = ComposableSingletonsHomeScreenKt.gapBeforeHelp)
      scope.item {
          HelpBanner(modifier = Modifier.Companion.fillMaxWidth().padding(HUSH_SPACE_MD.dp), text
              = when {
            // This branch is checked first, so a missing access grant always shows the setup
            // guide, whatever bytes and cost hold.
            hasAccess == false -> "To see what connects to your phone, enable “Device connection logs”" +
                " with the two ADB commands in the guide. An easier path: do that once, then turn on" +
                " Guardian mode in Settings."
            // Reached only with access granted, and only when both counters are empty. For
            // example, bytes 0 with a null cost picks this text, while bytes 0 with a cost of 12.5
            // falls through to the else text.
            bytes <= 0L && cost == null -> "If HUSH has been running a while and this is still empty, your" +
                " phone might not pass network usage through the VPN (some security apps do this). Guardian" +
                " below works in that case."
            else -> "Wherever those counters don't apply, Guardian mode reads your *phone's own* connection" +
                " logs to show which app talks to which place, plus block any app's internet and see every" +
                " app's real history."
        })
      }
      // This spacer separates the banner from the upgrade card.
      scope.item(content = ComposableSingletonsHomeScreenKt.gapAfterHelp)
      scope.item {
          // Always passes Tab.DATA. Whatever onTab does with that index decides where the card
          // leads.
          UpgradeCard(modifier = Modifier.Companion.fillMaxWidth().padding(horizontal =
              HUSH_SPACE_MD.dp), onTap = { onTab(Tab.DATA) })
      }
      scope.item(content = ComposableSingletonsHomeScreenKt.gapAfterUpgrade)
      scope.item {
          // Routes chosen inside SettingsAndFraudShieldRows go straight to onDetail unchanged.
          SettingsAndFraudShieldRows({ r -> onDetail(r) })
      }
      // This is one of only two tiles here given bottom padding of HUSH_SPACE_MD, which sets this
      // row apart from the feature tiles below it.
      scope.item {
          ListRowTile(modifier = Modifier.Companion.fillMaxWidth().padding(bottom =
              HUSH_SPACE_MD.dp), title = "Report a problem",
              subtitle = "Something off? Describe it — we'll take a look", onClick = {
            onDetail(DetailRoute.Report)
          })
      }
      scope.item {
          // The feature tiles from here through Advanced privacy pass no modifier, so their width
          // and padding come from ListRowTile itself.
          ListRowTile(title = "Bundle optimizer",
              subtitle = "Cheapest plan for your real usage · live prices", icon = Icons.Default.Savings,
              onClick = { onDetail(DetailRoute.Optimizer) })
      }
      scope.item {
          ListRowTile(title = "Focus", subtitle =
              "Time, data & ₦ per app — set limits", icon = Icons.Default.HourglassEmpty, onClick =
              { onDetail(DetailRoute.Focus) })
      }
      scope.item {
          ListRowTile(title = "Household", subtitle = "One view for the whole house", icon = Icons.Default.People,
              onClick = { onDetail(DetailRoute.Household) })
      }
      scope.item {
          ListRowTile(title = "Privacy & security",
              subtitle = "Scan · firewall · activity", icon = Icons.Default.Shield, onClick = {
            onDetail(DetailRoute.Privacy)
          })
      }
      scope.item {
          ListRowTile(title = "Advanced rules",
              subtitle = "Block apps by network & time · auto-switch", icon = Icons.Default.Tune,
              onClick = { onDetail(DetailRoute.AdvancedRules) })
      }
      scope.item {
          ListRowTile(title = "Advanced privacy",
              subtitle = "Block/allow domains · export your activity log", icon =
              Icons.Default.PrivacyTip, onClick = { onDetail(DetailRoute.AdvancedPrivacy) })
      }
      // The header and the tile after it form the watchlist group, so new watchlist rows belong
      // between this item and the bottom gap.
      scope.item {
          SectionHeader(modifier = Modifier.Companion.fillMaxWidth(), title = "Watchlist")
      }
      scope.item {
          ListRowTile(modifier = Modifier.Companion.fillMaxWidth().padding(bottom =
              HUSH_SPACE_MD.dp), title = "Break-in alerts", subtitle =
              "LTE/GSM cells that appear nearby — USB detector", icon = Icons.Default.CellTower,
              onClick = { onDetail(DetailRoute.CellAlerts) })
      }
      // This is the last item, so any row appended after it appears below the bottom spacer.
      scope.item(content = ComposableSingletonsHomeScreenKt.bottomGap)
    }
}
