/*
 * Drives the Bundles tab of MainActivity with Compose UI tests under Robolectric. Each test opens
 * the tab with StubServer running, then walks to a vendor or a USSD row and taps Run. Tests that
 * send codes use UssdRulesTest.NetworkReplies as a shadow; the replies the screen shows come from
 * it. They check the confirm, refusal and SIM-choice steps that come before a code goes out.
 * Started intents are read back from the application shadow.
 */
package com.welrimex.app.ui

import android.Manifest
import android.content.Intent
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.welrimex.app.MainActivity
import com.welrimex.app.bundles.UssdRulesTest
import com.welrimex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class BundlesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Opens the Bundles tab, with the stand-in answering and USSD codes allowed to dial. */
    private fun openBundles() {
        StubServer.ensureStarted()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        compose.onNodeWithText("Bundles").performClick()
    }

    /** Opens a USSD category from the Bundles tab and scrolls its list to [row]. */
    private fun openUssdCategory(category: String, row: String) {
        // Before the tap, the first scrollable node is the Bundles list; after the category opens,
        // the first scrollable is its code list.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(category))
        compose.onNodeWithText(category).performClick()
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(row))
    }

    @Test
    fun vendorOpensItsWebsite() {
        openBundles()
        // The vendors section sits below USSD codes, so its "All →" link is the last on screen;
        // the first belongs to USSD codes.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Trusted vendors"))
        compose.onAllNodesWithText("All →").onLast().performClick()
        // The vendor list comes from StubServer, so the test polls for up to 10 seconds for its
        // entry before tapping Website.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Stand-in Data Shop").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Website").performClick()
        // nextStartedActivity pops the intent the app asked to start, so the test can read its
        // view action and the vendor's site.
        val started = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://shop.example", started.dataString)
    }

    @Test
    @Config(shadows = [UssdRulesTest.NetworkReplies::class])
    fun ussdCodeRunsUpToTheNetworksReply() {
        openBundles()
        openUssdCategory("Balance (2)", "Data balance (all networks)")
        // The data balance row has the last Run button in this category. Its reply appears inline
        // with no confirm step.
        compose.onAllNodesWithText("Run").onLast().performClick()
        compose.onNodeWithText("Network response").assertExists()
        compose.onNodeWithText("Data: 1.2GB left").assertExists()
        compose.onNodeWithText("Open in Dialer").performClick()
        assertEquals(Intent.ACTION_DIAL, shadowOf(compose.activity.application).nextStartedActivity.action)
    }

    @Test
    @Config(shadows = [UssdRulesTest.NetworkReplies::class])
    fun moneyRecipeRunsOnlyOnceConfirmed() {
        openBundles()
        openUssdCategory("Buy & borrow (4)", "Borrow airtime (XtraTime)")
        // This recipe spends money, so Run only opens a confirmation and nothing is sent until
        // "Run now".
        compose.onAllNodesWithText("Run").onFirst().performClick()
        compose.onNodeWithText("Run now").performClick()
        compose.onNodeWithText("Result").assertExists()
        compose.onNodeWithText("Borrow airtime:\nYou borrowed N100 XtraTime").assertExists()
    }

    @Test
    @Config(shadows = [UssdRulesTest.NetworkReplies::class])
    fun codesOffTheReadOnlyListAskFirstAndBankingRootsAreRefused() {
        openBundles()
        openUssdCategory("Manage (2)", "Network help desk")
        // A code off the read-only list asks "Run this code?" before sending. After OK and Back
        // the test is on the category list again.
        compose.onAllNodesWithText("Run").onLast().performClick()
        compose.onNodeWithText("Run this code?").assertExists()
        compose.onNodeWithText("Run now").performClick()
        compose.onNodeWithText("Help desk: dial 300").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        openUssdCategory("Buy & borrow (4)", "Share / transfer airtime")
        compose.onAllNodesWithText("Run").onLast().performClick()
        // Share / transfer airtime is refused, with a message that names banking or PIN codes.
        compose.onNodeWithText("banking or PIN code", substring = true).assertExists()
    }

    @Test
    @Config(shadows = [UssdRulesTest.NetworkReplies::class])
    fun quickCheckRunsItsLegsOnceThePreviewIsConfirmed() {
        openBundles()
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("USSD codes"))
        // The quick check is the first entry under USSD codes; its preview lists the codes it will
        // send, in order.
        compose.onAllNodesWithText("All →").onFirst().performClick()
        compose.onAllNodesWithText("Run").onFirst().performClick()
        compose.onNodeWithText("Runs these, in order:").assertExists()
        compose.onNodeWithText("Run now").performClick()
        // The shadowed reply does not match what the check expects, so the run ends in an error
        // instead of a result.
        compose.onNodeWithText("Couldn't complete it").assertExists()
        compose.onNodeWithText("wasn't what this check expects", substring = true).assertExists()
    }

    @Test
    @Config(shadows = [UssdRulesTest.NetworkReplies::class])
    fun twoSimsAskWhichOneRunsTheCode() {
        // READ_PHONE_STATE is granted before the tab opens, so the screen can read both active
        // subscriptions.
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val sims = app.getSystemService(SubscriptionManager::class.java)
        shadowOf(sims).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setCarrierName("MTN").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(8).setSimSlotIndex(1).setCarrierName("Airtel").buildSubscriptionInfo(),
        )
        // Only SIM 2 has a line here; a code sent on SIM 1 would fail.
        val phone = app.getSystemService(TelephonyManager::class.java)
        shadowOf(phone).setTelephonyManagerForSubscriptionId(8, phone)
        openBundles()
        openUssdCategory("Balance (2)", "Data balance (all networks)")
        compose.onAllNodesWithText("Run").onLast().performClick()
        // Two active subscriptions make Run ask which SIM to use. Labels count slots from 1 and
        // add the carrier name.
        compose.onNodeWithText("SIM 1  ·  MTN").assertExists()
        compose.onNodeWithText("SIM 2  ·  Airtel").performClick()
        // The reply shows only after the second SIM is picked, which means the code went out on
        // subscription 8.
        compose.onNodeWithText("Data: 1.2GB left").assertExists()
    }
}
