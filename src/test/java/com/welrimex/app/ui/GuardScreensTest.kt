/*
 * Covers the Guard and Privacy screens of MainActivity: scan results, firewall switches and
 * per-app blocks, starting the VPN, the connection log, locked paid screens, a shared-text
 * hand-off and break-in alerts. Apps are placed in Robolectric's package manager and screens are
 * opened from Home or the Guard tab. Each change is checked in FirewallPrefs or HushVpnService, or
 * through the intents the activity started.
 */
package com.welrimex.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.welrimex.app.MainActivity
import com.welrimex.app.firewall.ConnectionLog
import com.welrimex.app.firewall.FirewallPrefs
import com.welrimex.app.firewall.HushVpnService
import com.welrimex.app.fraudshield.PendingShare
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuardScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter because compose.activity exists only after the rule has launched the
     * activity, which happens after the test class is built.
     */
    private val ctx get() = compose.activity

    /**
     * Installs a package with a readable label and INTERNET in its requested permissions, so app
     * lists show it by that label.
     */
    private fun install(pkg: String, label: String) = shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        requestedPermissions = arrayOf(Manifest.permission.INTERNET)
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })

    /** Waits until the screen's list holds [text], scrolled into view. */
    private fun scrollTo(text: String) = compose.waitUntil(10_000) {
        // performScrollToNode throws while no node has the text, so runCatching turns each attempt
        // into false and waitUntil retries for up to 10 seconds.
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun openFromHome(row: String) {
        scrollTo(row)
        compose.onNodeWithText(row).performClick()
    }

    @Test
    fun scanFindsKnownStalkerwareFirstAndOpensItsAppInfo() {
        install("com.mspy.lite", "Spy Lite")
        compose.onNodeWithText("Guard").performClick()
        compose.onNodeWithText("Run scan").performClick()
        scrollTo("Known monitoring app: Spy Lite")
        scrollTo("App info")
        compose.onNodeWithText("App info").performClick()
        val started = shadowOf(ctx).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The settings intent carries a package: URI whose scheme-specific part is the package
        // name.
        assertEquals("com.mspy.lite", started.data?.schemeSpecificPart)
    }

    @Test
    fun firewallStoresBlocksAndTogglesThenStartsTheVpn() {
        install("com.chatty.app", "Chatty")
        openFromHome("Privacy & security")
        compose.onNodeWithText("Firewall").performClick()
        val switches = compose.onAllNodes(isToggleable())
        // Index 0 is the protection switch. Clicking index 1 turns tracker blocking off and index
        // 2 turns strict blocking on, as the prefs checks show.
        switches[1].performClick()
        switches[2].performClick()
        assertFalse(FirewallPrefs.isTrackerBlock(ctx))
        assertTrue(FirewallPrefs.isStrictBlock(ctx))

        scrollTo("Chatty")
        // The checkbox is found through its sibling label, so the test taps Chatty's row and no
        // other.
        val checkbox = compose.onNode(isToggleable() and hasAnySibling(hasText("Chatty")))
        checkbox.performClick()
        assertEquals(setOf("com.chatty.app"), FirewallPrefs.blocked(ctx))
        checkbox.performClick()
        assertTrue(FirewallPrefs.blocked(ctx).isEmpty())
        // The third click leaves Chatty blocked, so strict mode has one package to carry into the
        // VPN.
        checkbox.performClick()

        scrollTo("Protection is OFF")
        compose.onAllNodes(isToggleable())[0].performClick()
        // The system VPN consent dialog answers OK.
        val consent = shadowOf(ctx).nextStartedActivityForResult
        shadowOf(ctx).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        compose.onNodeWithText("Protection is ON").assertExists()
        assertTrue(FirewallPrefs.isEnabled(ctx))
        assertEquals(HushVpnService::class.java.name, shadowOf(ctx.application).nextStartedService.component?.className)
        // With strict blocking on, the service's strict list must equal the blocked set.
        assertEquals(setOf("com.chatty.app"), HushVpnService.strictBlockedPackages(ctx))
    }

    @Test
    fun activityLogListsClearsAndKeepsHistory() {
        // The entry is added before the Guard tab opens, so the log screen shows it when first
        // drawn.
        ConnectionLog.add(ConnectionLog.Entry(1_000L, "Chatty", "com.chatty.app", "ads.example.com", ConnectionLog.Action.BLOCKED_TRACKER))
        compose.onNodeWithText("Guard").performClick()
        compose.onNodeWithText("Activity").performClick()
        compose.onNodeWithText("Chatty · ads.example.com").assertExists()
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("Chatty · ads.example.com").assertDoesNotExist()
        // The only toggle on the log screen turns on keeping the log.
        compose.onNode(isToggleable()).performClick()
        assertTrue(FirewallPrefs.isLogPersistEnabled(ctx))
    }

    @Test
    fun advancedPrivacyAndRulesStayLockedWithoutTheEntitlement() {
        openFromHome("Advanced privacy")
        compose.onNodeWithText("Welrimex Plus required").assertExists()
        compose.onNodeWithText("Export CSV").assertDoesNotExist()
        // Back is pressed through the dispatcher to return Home before the next row is opened.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openFromHome("Advanced rules")
        compose.onNodeWithText("Advanced data rules").assertExists()
        compose.onNodeWithText("Add a rule").assertDoesNotExist()
    }

    @Test
    fun sharedTextOpensFraudShieldLocked() {
        // A pending share opens Fraud Shield at once; without the entitlement, its checker stays
        // hidden.
        PendingShare.set("Your account is locked: http://gtbank-verify.example")
        compose.onNodeWithText("Fraud Shield Pro").assertExists()
        compose.onNodeWithText("Check a link or message").assertDoesNotExist()
    }

    @Test
    fun breakInAlertsShowsTheDetectorState() {
        openFromHome("Break-in alerts")
        // With no USB detector attached, the screen says so and tells how to get alerts.
        compose.onNodeWithText("No USB detector connected. Plug one in to get alerts.").assertExists()
    }
}
