/*
 * Builds the data screen as a sequence of lazy-list items from the state holders and values passed
 * to the constructor. Each call to invoke adds a top spacer and a bottom footer. Between them it
 * shows either the access banner alone, or the network picker, the plan cards, the survival and
 * plan editor sections, and one row per entry in usage. Tapping a row that has a package writes a
 * new blocked set through FirewallPrefs, reconfigures HushVpnService, may call ensureFirewall, and
 * logs analytics events, so blocked, fwEnabled and the launchers are shared by the rows and the
 * survival section.
 */
package com.welrimex.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrimex.app.analytics.Analytics
import com.welrimex.app.analytics.Onboarding
import com.welrimex.app.data.AppUsage
import com.welrimex.app.data.Plan
import com.welrimex.app.firewall.FirewallPrefs
import com.welrimex.app.firewall.HushVpnService

/**
 * Implements the function type (LazyListScope) -> Unit, so an instance can be passed where
 * LazyListScope list content is expected.
 */
internal class DataScreenContent(
    private val isMobile: Boolean,
    private val usage: List<AppUsage>,
    private val hasAccess: MutableState<Boolean>,
    private val context: Context,
    private val refresh: MutableIntState,
    private val networkMode: MutableIntState,
    private val plan: Plan,
    private val totalBytes: Long,
    private val survival: MutableState<Boolean>,
    private val allow: MutableState<Set<String>>,
    private val notif: ManagedActivityResultLauncher<String, Boolean>,
    private val vpnConsent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val fwEnabled: MutableState<Boolean>,
    private val showEssentials: MutableState<Boolean>,
    private val netKey: String,
    private val carrier: String?,
    private val suggestion: Double?,
    private val planVersion: MutableIntState,
    private val blocked: MutableState<Set<String>>,
) : (LazyListScope) -> Unit {

    /**
     * Items appear on screen in the order these item calls are made, so reordering the calls
     * reorders the screen.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            Spacer(Modifier.padding(top = 4.dp))
        }

        // When hasAccess is false, the screen holds only the spacer, this banner and the footer,
        // and usage is never read.
        if (!hasAccess.value) {
            lazyColumn.item {
                accessDeniedBanner(
                    context = context,
                    hasAccess = hasAccess,
                    refresh = refresh,
                )
            }
        } else {
            lazyColumn.item {
                networkModePicker(networkMode)
            }

            lazyColumn.item {
                planSummary(
                    plan = plan,
                    totalUsed = totalBytes,
                    isMobile = isMobile,
                )
            }

            // The essentials card and the top consumers card are added only in mobile mode; in
            // Wi-Fi mode both are skipped.
            if (isMobile) {
                lazyColumn.item {
                    planEssentials(plan)
                }
            }

            lazyColumn.item {
                survivalSection(
                    survival = survival,
                    allow = allow,
                    context = context,
                    notif = notif,
                    vpnConsent = vpnConsent,
                    fwEnabled = fwEnabled,
                    showEssentials = showEssentials,
                )
            }

            lazyColumn.item {
                planEditorSection(
                    netKey = netKey,
                    carrier = carrier,
                    suggestion = suggestion,
                    plan = plan,
                    context = context,
                    planVersion = planVersion,
                )
            }

            if (isMobile) {
                lazyColumn.item {
                    TopConsumersCard()
                }
            }

            lazyColumn.item {
                Text(
                    text = "Tap an app to block its data",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            // The network word comes from isMobile: with isMobile false, the text reads "No Wi-Fi
            // data recorded in the last 30 days (or still loading)."
            if (usage.isEmpty()) {
                lazyColumn.item {
                    Text(
                        text =
                            "No ${if (isMobile) "mobile" else "Wi-Fi"} data recorded " +
                                "in the last 30 days (or still loading).",
                        modifier = Modifier.padding(8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // Each entry in usage gets one row. An entry whose pkg is null is shown as not
                // blocked and gets a null onToggle.
                lazyColumn.items(usage) { u ->
                    AppUsageRow(
                        usage = u,
                        plan = plan,
                        totalUsed = totalBytes,
                        blocked = u.pkg != null && blocked.value.contains(u.pkg),
                        onToggle = u.pkg?.let { pkg ->
                            {
                                // The set returned by toggle replaces blocked.value, so every
                                // row's blocked flag reads the new set. reconfigure runs after the
                                // prefs are written, so it sees the updated set.
                                blocked.value = FirewallPrefs.toggle(context, pkg)
                                HushVpnService.reconfigure(context)
                                // A tap while fwEnabled is false also calls ensureFirewall with
                                // both launchers. When fwEnabled is already true, that call is
                                // skipped.
                                if (!fwEnabled.value) {
                                    ensureFirewall(notif, context, vpnConsent, fwEnabled)
                                }
                                // analytics - the app-jail moment + data saved
                                if (blocked.value.contains(pkg)) {
                                    Analytics.event(context, "app_jail_enabled")
                                    Onboarding.markCompleted(context)
                                    // the bytes this app already used in the shown period
                                    Analytics.event(
                                        context,
                                        "data_saving_rule_triggered",
                                        mapOf("bytes" to u.bytes),
                                    )
                                } else {
                                    Analytics.event(context, "app_jail_disabled")
                                }
                            }
                        },
                    )
                }
            }
        }

        // The footer sits outside the access check, so it is added in both branches.
        lazyColumn.item {
            Text(
                text = "All traffic stays on your device: no accounts, no servers, " +
                    "no tracking.",
                modifier = Modifier.padding(vertical = 16.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
