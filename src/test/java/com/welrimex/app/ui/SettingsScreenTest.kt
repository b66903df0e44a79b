/*
 * Checks the Settings screens reached from Home's "Blocklist · about" row: what they show and the
 * refusals they report, as text, toasts, prefs, clipboard contents or Entitlement flags. The
 * server is started in init before the activity launches. The rule's Dispatchers.Main setting
 * makes effects run on the main thread, so toasts reach ShadowToast. The helpers scroll the single
 * scroll-to-node list to a row and poll for texts for up to 15 seconds.
 */
package com.welrimex.app.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.content.ClipboardManager
import android.os.Looper
import com.welrimex.app.MainActivity
import com.welrimex.app.entitlement.Entitlement
import com.welrimex.app.entitlement.OpenEarn
import com.welrimex.app.nearby.NearbyPrefs
import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.RadioMode
import com.welrimex.app.payments.SupportIdApi
import com.welrimex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    init { StubServer.ensureStarted() }

    // Effects run on the main thread, as in the app, so the screens' toasts can show.
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /** Opens Settings from Home's Settings row, with the stand-in answering. */
    private fun openSettings() {
        scrollTo("Blocklist · about")
        compose.onNodeWithText("Blocklist · about").performClick()
    }

    /** Opens Settings, then its row [row]. */
    private fun openSettingsRow(row: String) {
        openSettings()
        scrollTo(row)
        compose.onNodeWithText(row).performClick()
    }

    /**
     * Expects exactly one node with a scroll-to-node action and throws otherwise. waitInList
     * relies on that throw to keep polling.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /** Waits until [text] shows in the screen's list, scrolling to it. */
    private fun waitInList(text: String) = compose.waitUntil(15_000) { runCatching { scrollTo(text) }.isSuccess }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        // Matches a substring, so a status line that only contains the text also counts.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun whatsNewListsTheReleaseNotes() {
        openSettingsRow("What's new")
        waitFor("First release.")
        compose.onNodeWithText("v1.0.0").assertExists()
    }

    @Test
    fun nearbyRadiosAreStored() {
        openSettings()
        scrollTo("Nearby radios")
        compose.onNodeWithText("Bluetooth").performClick()
        // The choice is stored as soon as it is tapped, with no save step.
        assertEquals(RadioMode.BLUETOOTH, NearbyPrefs.radioMode(compose.activity))
    }

    @Test
    fun blocklistUpdateCountsTheDownloadedHosts() {
        openSettings()
        scrollTo("Update blocklist")
        // Before any update, the row reads "never updated". Afterwards, both the status and the
        // row report the 3 domains that were downloaded.
        compose.onNodeWithText("never updated", substring = true).assertExists()
        compose.onNodeWithText("Update blocklist").performClick()
        waitFor("Updated: 3 domains")
        compose.onNodeWithText("3 domains · updated", substring = true).assertExists()
    }

    @Test
    fun nearbyChatsAreDeletedAfterTheConfirm() {
        // A hushpal is saved directly, so the confirm has something to delete.
        NearbyRepository.saveHushpal("peer-1", "Ada")
        openSettingsRow("Delete all nearby chats")
        compose.onNodeWithText("Delete").performClick()
        // Lets the delete run before the repository is checked.
        compose.waitForIdle()
        assertTrue(NearbyRepository.savedHushpals.value.isEmpty())
    }

    @Test
    fun reportAProblemRefusesAnEmptyMessageThenSends() {
        scrollTo("Report a problem")
        compose.onNodeWithText("Report a problem").performClick()
        // Send is pressed once with an empty message to get the refusal, then again after text is
        // entered.
        compose.onNodeWithText("Send").performScrollTo().performClick()
        waitFor("Please enter your feedback.")
        compose.onNodeWithText("Message").performTextInput("The data tab froze")
        compose.onNodeWithText("Send").performScrollTo().performClick()
        waitFor("Thanks — your feedback was sent.")
    }

    @Test
    fun updateCheckEndsInTheAppsRefusalOfTheUnsignedManifest() {
        openSettingsRow("Check for updates")
        // The expected outcome is only the generic failure text.
        waitFor("Couldn't check for updates. Try again.")
    }

    @Test
    fun premiumCheckoutIsRefusedAndTheSupportIdCopies() {
        openSettings()
        scrollTo("Copy Support ID")
        // The price button is waited for because it appears only after the screen has loaded.
        waitFor("Unlock Pro · ₦2,500")
        compose.onNodeWithText("Unlock Pro · ₦2,500").performClick()
        waitFor("Payments are not taken by this server.")
        compose.onNodeWithText("Copy Support ID").performClick()
        // The clipboard must hold the id shown on screen, so the test never needs to know the id
        // itself.
        val copied = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        compose.onNodeWithText("Support ID: $copied").assertExists()
        assertFalse(Entitlement.isUnlocked(compose.activity, "pro"))
    }

    @Test
    fun redeemingACodeShowsTheRefusalAndKeepsTheDialog() {
        openSettingsRow("Redeem a code")
        compose.onNodeWithText("Promo code").performTextInput("SPRING")
        compose.onNodeWithText("Redeem").performClick()
        // The looper is idled on each poll so the toast posted on the main thread is recorded. The
        // typed "SPRING" still on screen shows the dialog stayed open.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "That code can't be redeemed." }
        compose.onNodeWithText("SPRING").assertExists()
    }

    @Test
    fun giftFindsOnlyAnIssuedSupportIdAndItsCheckoutIsRefused() {
        // An id the server has issued is fetched directly, and !! fails the test if there is none.
        val issued = SupportIdApi.fetch(compose.activity)!!
        openSettingsRow("Gift premium")
        compose.onNodeWithText("Their Support ID").performTextInput("zz9zz9")
        // The product choice appears only after an id has been typed.
        waitFor("Welrimex Pro")
        compose.onNodeWithText("Welrimex Pro").performClick()
        scrollTo("Gift Welrimex Pro · ₦2,500")
        compose.onNodeWithText("Gift Welrimex Pro · ₦2,500").performClick()
        // An unknown id is refused before any payment is tried.
        waitFor("We couldn't find anyone with that Support ID.")
        // The field shows the typed "zz9zz9" as "ZZ9ZZ9", so it is found by the upper-case text
        // and then replaced with the issued id.
        compose.onNodeWithText("ZZ9ZZ9").performTextReplacement(issued)
        compose.onNodeWithText("Gift Welrimex Pro · ₦2,500").performClick()
        // Once the issued id passes the lookup, the checkout itself is refused.
        waitFor("Payments are not taken by this server.")
    }

    @Test
    fun earnShowsNoEarningsAndAClaimIsRefused() {
        openSettingsRow("Invite friends + cashback → unlock premium")
        waitFor("WELRIMEX EARN")
        compose.onNodeWithText("₦0").assertExists()
        // Scrolls past the earnings line to the claim field.
        scrollTo("₦2,500 in earnings")
        scrollTo("Claim code")
        compose.onNodeWithText("A code you were given").performTextInput("FRIEND1")
        compose.onNodeWithText("Claim code").performClick()
        // Only a toast reports the refusal, and the check after it proves nothing was unlocked.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Referral trials aren't given by this server." }
        assertFalse(Entitlement.isUnlocked(compose.activity, "pro"))
    }

    private fun openWallet() {
        openSettingsRow("Top up a reserve, auto-buy data when low")
    }

    @Test
    fun walletShowsNoVerifiedBalanceAndRefusesFundingAndSpending() {
        openWallet()
        waitFor("Couldn't load your verified balance.")
        // A preset top-up amount starts funding, which the server refuses.
        compose.onNodeWithText("₦500").performClick()
        waitInList("Payments are not taken by this server.")
        scrollTo("Recipient number")
        compose.onNodeWithText("Airtime").performClick()
        // Replacement clears any number already filled in before the test's number is entered.
        compose.onNodeWithText("Recipient number").performTextReplacement("08012345678")
        compose.onNodeWithText("Amount (₦)  — min ₦50").performTextInput("100")
        scrollTo("Pay ₦100 from wallet")
        compose.onNodeWithText("Pay ₦100 from wallet").performClick()
        // With no verified balance, paying ₦100 is refused on the app side. The message may be
        // below the visible rows, so it is waited for by scrolling.
        waitInList("Not enough balance.")
    }

    @Test
    fun walletProUnlockButtonIsRefusedAndItsPromoCodeToo() {
        openWallet()
        scrollTo("Unlock Wallet Pro")
        compose.onNodeWithText("Unlock Wallet Pro", substring = true).performClick()
        waitFor("Payments are not taken by this server.")
        scrollTo("Have a promo code?")
        compose.onNodeWithText("Have a promo code?").performClick()
        // A lower-case code gets the same refusal as "SPRING" did in the Redeem dialog.
        compose.onNodeWithText("Promo code").performTextInput("spring")
        compose.onNodeWithText("Apply").performClick()
        waitFor("That code can't be redeemed.")
        assertFalse(Entitlement.isUnlocked(compose.activity, "wallet_pro"))
    }

    @Test
    fun anOpenEarnRequestOpensEarn() {
        // The request is made on the UI thread. The app is expected to open Earn and clear
        // pending, which is checked below.
        compose.runOnUiThread { OpenEarn.request() }
        waitFor("WELRIMEX EARN")
        assertFalse(OpenEarn.pending)
    }
}
