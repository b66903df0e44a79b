/*
 * Creates a household on one phone and joins it from a second phone through the invite link, all
 * against StubServer. The server starts in init, before the rule launches the activity. The second
 * phone is made by changing ANDROID_ID and clearing HouseholdPrefs on the same device.
 */
package com.welrimex.app.ui

import android.provider.Settings
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.welrimex.app.MainActivity
import com.welrimex.app.household.HouseholdApi
import com.welrimex.app.household.HouseholdPrefs
import com.welrimex.app.join.JoinLink
import com.welrimex.app.join.PendingJoin
import com.welrimex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.os.Looper
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HouseholdScreenTest {
    init { StubServer.ensureStarted() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun createsAHouseholdThatASecondPhoneJoinsByItsLink() {
        val ctx = compose.activity
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Household"))
        compose.onNodeWithText("Household").performClick()
        compose.onAllNodesWithText("Your nickname")[0].performTextInput("Mum")
        compose.onNodeWithText("Create a household").performClick()
        // The main looper is idled on each poll so that the create call's posted result can run
        // and save the id.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); HouseholdPrefs.householdId(ctx) != null }
        val id = HouseholdPrefs.householdId(ctx)!!
        assertTrue(HouseholdPrefs.isOwner(ctx))
        // The stand-in signs nothing, so the app's trust gate drops the roster and the join form stays.
        assertNull(HouseholdApi.fetchRoster(ctx))

        // A second phone: another device id and no saved household, opened by the invite link.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "second-phone")
        HouseholdPrefs.clear(ctx)
        // The join code is the household id without its leading h, in upper case.
        val code = id.removePrefix("h").uppercase()
        // The universal link is built and parsed back, as an invite tap would be, and is set on
        // the UI thread.
        compose.runOnUiThread { PendingJoin.set(JoinLink.parse(JoinLink.universalUrl("household", code))) }
        // The parsed code fills the join form, so it is on screen before Join is tapped.
        compose.onNodeWithText(code).assertExists()
        compose.onNodeWithText("Join with code").performScrollTo().performClick()
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); HouseholdPrefs.householdId(ctx) != null }
        assertEquals(id, HouseholdPrefs.householdId(ctx))
        // Joining saves the same id but does not make this phone the owner.
        assertFalse(HouseholdPrefs.isOwner(ctx))
    }
}
