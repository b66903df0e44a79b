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
import com.welrimex.app.MainActivity
import com.welrimex.app.nearby.NearbyPrefs
import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.RadioMode
import com.welrimex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Opens Settings from Home's Settings row, with the stand-in answering. */
    private fun openSettings() {
        StubServer.ensureStarted()
        scrollTo("Blocklist · about")
        compose.onNodeWithText("Blocklist · about").performClick()
    }

    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun whatsNewListsTheReleaseNotes() {
        openSettings()
        scrollTo("What's new")
        compose.onNodeWithText("What's new").performClick()
        waitFor("First release.")
        compose.onNodeWithText("v1.0.0").assertExists()
    }

    @Test
    fun nearbyRadiosAreStored() {
        openSettings()
        scrollTo("Nearby radios")
        compose.onNodeWithText("Bluetooth").performClick()
        assertEquals(RadioMode.BLUETOOTH, NearbyPrefs.radioMode(compose.activity))
    }

    @Test
    fun blocklistUpdateCountsTheDownloadedHosts() {
        openSettings()
        scrollTo("Update blocklist")
        compose.onNodeWithText("0 domains · never updated").assertExists()
        compose.onNodeWithText("Update blocklist").performClick()
        waitFor("Updated: 3 domains")
        compose.onNodeWithText("3 domains · updated", substring = true).assertExists()
    }

    @Test
    fun nearbyChatsAreDeletedAfterTheConfirm() {
        NearbyRepository.saveHushpal("peer-1", "Ada")
        openSettings()
        scrollTo("Delete all nearby chats")
        compose.onNodeWithText("Delete all nearby chats").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForIdle()
        assertTrue(NearbyRepository.savedHushpals.value.isEmpty())
    }

    @Test
    fun reportAProblemRefusesAnEmptyMessageThenSends() {
        StubServer.ensureStarted()
        scrollTo("Report a problem")
        compose.onNodeWithText("Report a problem").performClick()
        compose.onNodeWithText("Send").performScrollTo().performClick()
        waitFor("Please enter your feedback.")
        compose.onNodeWithText("Message").performTextInput("The data tab froze")
        compose.onNodeWithText("Send").performScrollTo().performClick()
        waitFor("Thanks — your feedback was sent.")
    }

    @Test
    fun updateCheckEndsInTheAppsRefusalOfTheUnsignedManifest() {
        openSettings()
        scrollTo("Check for updates")
        compose.onNodeWithText("Check for updates").performClick()
        waitFor("Couldn't check for updates. Try again.")
    }
}
