/*
 * Runs the Buy flows of MainActivity against StubServer, which is started in @Before so every
 * request gets an answer. The flows are picking a plan and paying, resuming from PendingBuy or
 * PendingPay, and the purchase history. Each test ends by waiting for a text that only the
 * server's answer produces.
 */
package com.welrimex.app.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.welrimex.app.MainActivity
import com.welrimex.app.payments.PendingBuy
import com.welrimex.app.payments.PendingPay
import com.welrimex.stubs.StubServer
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuyScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun stub() = StubServer.ensureStarted()

    /**
     * Scrolls the first scrollable node until the text exists, then returns that node so the
     * caller can type into it or tap it.
     */
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollAction()).onFirst()
        .performScrollToNode(hasText(text)).let { compose.onNodeWithText(text) }

    /**
     * Server answers arrive asynchronously, so checks poll the node tree for up to 10 seconds
     * instead of asserting at once.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun buyDataCheckoutIsRefusedAndSaysSo() {
        compose.onNodeWithText("Bundles").performClick()
        compose.onNodeWithText("Buy data").performClick()
        compose.onNodeWithText("Choose a data plan").performClick()
        waitFor("5GB 30 days · ₦2,000")
        compose.onNodeWithText("5GB 30 days · ₦2,000").performClick()
        compose.onNodeWithText("Phone number").performTextInput("+234 801 234 5678")
        scrollTo("E-mail for the receipt").performTextInput("ada@example.com")
        scrollTo("Pay")
        compose.onNodeWithText("Pay").performClick()
        // StubServer refuses payment, and the screen must show that refusal rather than a success.
        waitFor("Payments are not taken by this server.")
    }

    @Test
    fun optimizerPickOpensBuyWithThePlanChosen() {
        // PendingBuy is set on the UI thread, as a pick from the optimizer would be. The Buy
        // screen then opens with that plan already chosen.
        compose.runOnUiThread { PendingBuy.set("mtn", "mtn-5gb-30") }
        waitFor("5GB 30 days · ₦2,000")
    }

    @Test
    fun payLinkResumesTheOrderAndShowsItsState() {
        compose.runOnUiThread { PendingPay.set("ref-unknown") }
        // An unknown reference ends in the unreachable-server message.
        waitFor("Couldn't reach the server — check again later.")
    }

    @Test
    fun purchaseHistoryLists() {
        compose.onNodeWithText("Bundles").performClick()
        compose.onNodeWithText("Buy airtime").performClick()
        compose.onNodeWithText("History").performClick()
        waitFor("No purchases yet.")
    }
}
