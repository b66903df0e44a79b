/*
 * Tests the Data tab of MainActivity under Robolectric. Usage access is set through the
 * AppOpsManager shadow before the tab opens, so the screen shows either the grant prompt or its
 * full content. Tests then type or toggle on screen and read the result straight back from
 * PlanPrefs and FirewallPrefs. Those stores must therefore be written as the controls change, with
 * no separate save step.
 */
package com.welrimex.app.ui

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import androidx.test.core.app.ApplicationProvider
import com.welrimex.app.MainActivity
import com.welrimex.app.data.PlanPrefs
import com.welrimex.app.firewall.FirewallPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Sets OPSTR_GET_USAGE_STATS for this app's own uid and package. MODE_IGNORED leaves access
     * off; MODE_ALLOWED grants it.
     */
    private fun usageAccess(mode: Int) = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, mode)

    private fun openData() = compose.onNodeWithText("Data").performClick()

    @Test
    fun grantUsageAccessOpensItsSettings() {
        usageAccess(AppOpsManager.MODE_IGNORED)
        openData()
        compose.onNodeWithText("Grant Usage Access").performClick()
        // The button must open the system's usage-access settings, read back as the last intent
        // started.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(compose.activity.application).nextStartedActivity.action)
    }

    @Test
    fun setMyDataPlanSavesIt() {
        usageAccess(AppOpsManager.MODE_ALLOWED)
        openData()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("₦ per GB"))
        compose.onNodeWithText("₦ per GB").performTextInput("350")
        // The price is stored for NET_MOBILE as it is typed: 350 comes back as exactly 350.0 ₦ per
        // GB.
        assertEquals(350.0, PlanPrefs.plan(ctx, PlanPrefs.NET_MOBILE).pricePerGb, 0.0)
    }

    @Test
    fun survivalModeKeepsTheChosenEssentials() {
        val maps = ComponentName("com.example.maps", "com.example.maps.Main")
        // The MAIN/LAUNCHER filter makes the package a launchable app, so it can appear in the
        // essential-app chooser.
        shadowOf(ctx.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = maps.packageName; applicationInfo = ApplicationInfo().apply { packageName = maps.packageName } })
            addActivityIfNotPresent(maps)
            addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        usageAccess(AppOpsManager.MODE_ALLOWED)
        openData()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Survival mode"))
        // onNode fails if more than one node matches, so the survival switch must be the only
        // toggle on the scrolled Data screen.
        compose.onNode(isToggleable()).performClick()
        assertTrue(FirewallPrefs.isSurvival(ctx))
        compose.onNodeWithText("Choose essential apps").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText(maps.packageName).fetchSemanticsNodes().isNotEmpty() }
        // In the chooser, the last toggle belongs to the installed package. Checking it makes that
        // package the only allowed app.
        compose.onAllNodes(isToggleable()).onLast().performClick()
        assertEquals(setOf(maps.packageName), FirewallPrefs.survivalAllow(ctx))
    }

    @Test
    fun dataAdvisorOpensFromTheDataTab() {
        usageAccess(AppOpsManager.MODE_ALLOWED)
        openData()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Open data advisor"))
        compose.onNodeWithText("Open data advisor").performClick()
        // Both headings must exist once the advisor opens: 30-day spend and mobile usage over 30
        // days.
        compose.onNodeWithText("Spend · last 30 days").assertExists()
        compose.onNodeWithText("Mobile · 30 days").assertExists()
    }
}
