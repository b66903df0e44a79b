/*
 * Checks how a work join link is handled. A pending link opens the work join screen with its code.
 * Pressing Join with a seat nobody paid for gives a toast, leaves the app not enrolled and keeps
 * the join screen. A link that arrives while Household is open still shows its work code.
 * PendingJoin.set is called on the UI thread, and the rule's Dispatchers.Main makes toasts reach
 * ShadowToast.
 */
package com.welrimex.app.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.welrimex.app.MainActivity
import kotlinx.coroutines.Dispatchers
import com.welrimex.app.join.JoinLink
import com.welrimex.app.join.PendingJoin
import com.welrimex.app.work.WorkApi
import com.welrimex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import android.os.Looper
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class WorkScreenTest {
    /**
     * Started before the rule launches the activity, so Join's request reaches the server.
     */
    init { StubServer.ensureStarted() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Test
    fun aWorkLinkOpensWorkWhereTheUnpaidSeatIsRefused() {
        // The link's type=work picks the work flow, and code fills the field shown below.
        compose.runOnUiThread { PendingJoin.set(JoinLink.parse("welrimex://join?type=work&code=ACME42")) }
        compose.onNodeWithText("ACME42").assertExists()
        compose.onNodeWithText("Join").performClick()
        // Waits for any toast at all, then checks its exact text, so a different message fails
        // with a clear mismatch.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("This seat hasn't been paid for.", ShadowToast.getTextOfLatestToast())
        assertFalse(WorkApi.isEnrolled(compose.activity))
        // After the refusal, the join screen is still shown.
        compose.onNodeWithText("Join a work policy").assertExists()
    }

    @Test
    fun aWorkLinkArrivingWhileHouseholdIsOpenKeepsItsCodeForWork() {
        // Household is opened first, so the link arrives while another join screen is showing.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Household"))
        compose.onNodeWithText("Household").performClick()
        compose.runOnUiThread { PendingJoin.set(JoinLink.parse("welrimex://join?type=work&code=ACME42")) }
        compose.onNodeWithText("ACME42").assertExists()
    }
}
