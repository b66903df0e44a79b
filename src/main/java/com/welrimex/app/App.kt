package com.welrimex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.welrimex.app.entitlement.OpenEarn
import com.welrimex.app.fraudshield.PendingShare
import com.welrimex.app.payments.PendingBuy
import com.welrimex.app.payments.PendingPay
import com.welrimex.app.ui.BundlesScreen
import com.welrimex.app.join.JoinLink
import com.welrimex.app.join.PendingJoin
import com.welrimex.app.trail.PendingTrailInvite
import com.welrimex.app.ui.AdvancedPrivacyScreen
import com.welrimex.app.ui.AdvancedRulesScreen
import com.welrimex.app.ui.CellAlertsScreen
import com.welrimex.app.ui.FraudShieldScreen
import com.welrimex.app.ui.PrivacyScreen
import com.welrimex.app.ui.ScanScreen
import com.welrimex.app.ui.ChangelogScreen
import com.welrimex.app.ui.DataScreen
import com.welrimex.app.ui.DetailRoute
import com.welrimex.app.ui.EarnScreen
import com.welrimex.app.ui.FocusScreen
import com.welrimex.app.ui.GiftScreen
import com.welrimex.app.ui.HomeScreen
import com.welrimex.app.ui.OptimizerScreen
import com.welrimex.app.ui.HouseholdScreen
import com.welrimex.app.ui.PortalScreen
import com.welrimex.app.ui.TrailInviteDialog
import com.welrimex.app.ui.TrailScreen
import com.welrimex.app.ui.WorkScreen
import com.welrimex.app.ui.ReportScreen
import com.welrimex.app.ui.SettingsScreen
import com.welrimex.app.ui.HushpalsScreen
import com.welrimex.app.ui.NearbyHost
import com.welrimex.app.ui.Tab
import com.welrimex.app.ui.TabChangeAction
import com.welrimex.app.ui.WalletScreen
import com.welrimex.app.ui.theme.WelrimexTheme
import com.welrimex.app.update.UpdateChecker
import com.welrimex.app.update.UpdateDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val tabs = listOf(
    "Home" to Icons.Filled.Home,
    "Data" to Icons.Filled.DataUsage,
    "Bundles" to Icons.Filled.ShoppingCart,
    "Guard" to Icons.Filled.Shield,
    "Nearby" to Icons.Filled.Forum,
)

/** The app's root: the bottom tabs, the detail screen open over them, and the one-shot hand-offs. */
@Composable
fun App() {
    WelrimexTheme {
        val tab = remember { mutableIntStateOf(Tab.HOME) }
        val onTab = remember { TabChangeAction(tab) }
        var route by remember { mutableStateOf<DetailRoute?>(null) }
        // A screen opened from Settings goes back to Settings; every other screen to the tabs.
        var parent by remember { mutableStateOf<DetailRoute?>(null) }
        val open: (DetailRoute) -> Unit = { parent = null; route = it }
        val back: () -> Unit = { route = parent; parent = null }
        val fromSettings: (DetailRoute) -> Unit = { parent = DetailRoute.Settings; route = it }
        // A Hushpal's "message" opens that peer's thread in the Nearby tab, once.
        var nearbyThread by remember { mutableStateOf<String?>(null) }
        LaunchedEffect(nearbyThread) { nearbyThread = null }

        // Text shared into the app opens Fraud Shield with it.
        val shared = PendingShare.text
        LaunchedEffect(shared) { if (shared != null) open(DetailRoute.FraudShield(PendingShare.consume().orEmpty())) }
        // A pay link or an optimizer pick opens the Bundles tab, whose Buy screen takes it.
        val buy = PendingPay.ref != null || PendingBuy.req != null
        LaunchedEffect(buy) { if (buy) { parent = null; route = null; onTab(Tab.BUNDLES) } }

        // A join link opens the screen that consumes it: organisations in Work, the rest in Household.
        val join = PendingJoin.target
        LaunchedEffect(join) { if (join != null) open(if (JoinLink.isOrgType(join.type)) DetailRoute.Work else DetailRoute.Household) }
        PendingTrailInvite.value?.let { TrailInviteDialog(it) { open(DetailRoute.Trail) } }

        // A request to open Earn (the unlock button's "Earn it free") opens it over whatever is shown.
        val earnRequested = OpenEarn.pending
        LaunchedEffect(earnRequested) { if (OpenEarn.consume()) open(DetailRoute.Earn) }

        // The update offer, when the signed release manifest names a newer build.
        val context = LocalContext.current
        var update by remember { mutableStateOf<UpdateChecker.UpdateInfo?>(null) }
        LaunchedEffect(Unit) { update = withContext(Dispatchers.IO) { UpdateChecker.check(context) } }
        update?.let { UpdateDialog(it) { update = null } }

        BackHandler(enabled = route != null, onBack = back)
        when (val r = route) {
            null -> Scaffold(
                bottomBar = {
                    NavigationBar {
                        tabs.forEachIndexed { i, (label, icon) ->
                            NavigationBarItem(
                                selected = tab.intValue == i,
                                onClick = { onTab(i) },
                                icon = { Icon(icon, null) },
                                label = { Text(label) },
                            )
                        }
                    }
                },
            ) { pad ->
                Box(Modifier.padding(pad)) {
                    when (tab.intValue) {
                        Tab.HOME -> HomeScreen(onDetail = open, onTab = onTab)
                        Tab.DATA -> DataScreen()
                        Tab.BUNDLES -> BundlesScreen()
                        Tab.GUARD -> PrivacyScreen()
                        Tab.NEARBY -> NearbyHost(onOpenHushpals = { open(DetailRoute.Hushpals) }, thread = nearbyThread)
                    }
                }
            }
            DetailRoute.Household -> HouseholdScreen(onBack = back)
            DetailRoute.Trail -> TrailScreen(onBack = back)
            DetailRoute.Work -> WorkScreen(onBack = back)
            DetailRoute.Portal -> PortalScreen(onBack = back)
            DetailRoute.Settings -> SettingsScreen(
                onBack = back,
                onOpenWallet = { fromSettings(DetailRoute.Wallet) },
                onOpenEarn = { fromSettings(DetailRoute.Earn) },
                onOpenGift = { fromSettings(DetailRoute.Gift) },
                onOpenWork = { fromSettings(DetailRoute.Work) },
                onOpenPortal = { fromSettings(DetailRoute.Portal) },
                onOpenHushpals = { fromSettings(DetailRoute.Hushpals) },
                onOpenTrail = { fromSettings(DetailRoute.Trail) },
                onOpenChangelog = { fromSettings(DetailRoute.Changelog) },
            )
            DetailRoute.Report -> ReportScreen(back)
            DetailRoute.Changelog -> ChangelogScreen(back)
            DetailRoute.Earn -> EarnScreen(back)
            DetailRoute.Gift -> GiftScreen(back)
            DetailRoute.Wallet -> WalletScreen(back)
            DetailRoute.Hushpals -> HushpalsScreen(onBack = back, onMessage = { nearbyThread = it; onTab(Tab.NEARBY); parent = null; route = null })
            DetailRoute.Optimizer -> OptimizerScreen(back)
            DetailRoute.Focus -> FocusScreen(back)
            DetailRoute.Privacy -> PrivacyScreen(back)
            DetailRoute.Scan -> ScanScreen(back)
            DetailRoute.AdvancedPrivacy -> AdvancedPrivacyScreen(back)
            DetailRoute.CellAlerts -> CellAlertsScreen(back)
            DetailRoute.AdvancedRules -> AdvancedRulesScreen(back)
            is DetailRoute.FraudShield -> FraudShieldScreen(back, r.initialText)
        }
    }
}
