/*
 * Checks that an app added to Focus shows today's foreground time and keeps a daily limit. Before
 * any screen loads, the test installs a launchable package, grants usage access and gives
 * UsageStatsManager one record. It then goes Home → Focus → add managed app → Manage and reads
 * FocusPrefs back.
 */
package com.welrimex.app.ui

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.welrimex.app.MainActivity
import com.welrimex.app.focus.FocusPrefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
class FocusScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Polls for up to 30 seconds and matches substrings, so a text inside a longer label still
     * counts.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun managedAppShowsTodaysTimeAndTakesALimit() {
        val maps = ComponentName("com.example.maps", "com.example.maps.Main")
        shadowOf(ctx.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = maps.packageName; applicationInfo = ApplicationInfo().apply { packageName = maps.packageName } })
            addActivityIfNotPresent(maps)
            addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, AppOpsManager.MODE_ALLOWED)
        val now = System.currentTimeMillis()
        // One record with 90 × 60,000 ms in the foreground, stamped within the last second so it
        // counts as today; the screen must show it as 1h 30m.
        shadowOf(ctx.getSystemService(UsageStatsManager::class.java)).addUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(maps.packageName)
                .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setTotalTimeInForeground(90 * 60_000L).build(),
        )
        // Focus is reached from the scrollable home list, so the test scrolls it into view first.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Focus"))
        compose.onNodeWithText("Focus").performClick()
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("+ Add managed app"))
        compose.onNodeWithText("+ Add managed app").performClick()
        waitFor(maps.packageName)
        // The last toggle in the picker is the installed package's row, and Done saves it as
        // managed.
        compose.onAllNodes(isToggleable()).onLast().performClick()
        compose.onNodeWithText("Done").performClick()
        waitFor("1h 30m")
        compose.onNodeWithText("Manage").performClick()
        // Typing stores the limit with no save step, so FocusPrefs returns 45 right afterwards.
        compose.onNodeWithText("Daily limit (minutes, 0 = none)").performTextInput("45")
        assertEquals(setOf(maps.packageName), FocusPrefs.managed(ctx))
        assertEquals(45, FocusPrefs.limitMinutes(ctx, maps.packageName))
    }
}
