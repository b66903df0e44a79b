/*
 * Drives MainActivity's Nearby tab under Robolectric against ada, a WifiPeerStandIn that announces
 * itself on the Wi-Fi, answers identity proofs, sends chat events and records every event the app
 * sends it in received and farReceived. Almost every test starts with openChatWithAda, then acts
 * in the UI and checks the peer's recorded events or the contents of NearbyRepository. The helpers
 * until, on, shown, gone, tap and hold wrap the Compose rule so that each lookup scrolls lists
 * into view and each wait gives up after 15 seconds. NearbyRepository and NearbyController hold
 * process-wide state, so tearDown must clear them after every test.
 */
package com.welrimex.app.ui

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.welrimex.app.MainActivity
import com.welrimex.app.nearby.LocalIdentity
import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.WifiPeerStandIn
import com.welrimex.app.nearby.crypto.PeerIdentity
import com.welrimex.app.nearby.model.ChatMessage
import com.welrimex.app.nearby.model.Peer
import com.welrimex.app.nearby.protocol.ChatEvent
import com.welrimex.app.trail.TrailStore
import com.welrimex.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NearbyTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * One peer is made per test and closed in tearDown; the security-code test makes a second one
     * from this peer's id bytes.
     */
    private val ada = WifiPeerStandIn("Ada")

    @After fun tearDown() {
        // Discovery is stopped while the activity still exists, and the shared repository is wiped
        // before the next test so it starts with no chats, hushpals or discoverable flag; only
        // then is the peer closed.
        NearbyController.stopDiscoverable(compose.activity)
        NearbyRepository.wipe()
        ada.close()
    }

    /**
     * Every wait in the class goes through here, so a text or event that never arrives fails the
     * test after 15_000 ms instead of hanging it.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(15_000) { cond() }
    /** The node, scrolled into view when it sits in a list. */
    private fun on(m: SemanticsMatcher) = compose.onNode(m.also { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(it) } })
    /**
     * Each poll first tries to scroll a list to the text, so a row composed below the visible area
     * gets into the tree; a failed scroll (no list yet, or no match yet) is swallowed, and only
     * the node count decides. With substring = true, shown("Ada") also matches "Ada L.".
     */
    private fun shown(text: String) = until { runCatching { on(hasText(text, substring = true)) }; compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The reverse of shown: it polls until no node contains the text. It does not scroll, because
     * an absent text has nothing to scroll to.
     */
    private fun gone(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    /**
     * hasText is an exact match here, so tap("Ada") hits the peer row and not "Ada's security code
     * changed".
     */
    private fun tap(text: String) = on(hasText(text)).performClick()
    /**
     * With part = true, a chat row whose title has pin or mute marks added, such as "Bea 📌 🔕", is
     * still found by the bare name.
     */
    private fun hold(text: String, part: Boolean = false) = on(hasText(text, substring = part)).performTouchInput { longClick() }

    /** Nearby tab → Discover → make discoverable → the stand-in's phone shows up → connect → chat. */
    private fun openChatWithAda(ada: WifiPeerStandIn = this.ada, proof: String = "✓ verified", beforeChat: () -> Unit = {}) {
        // The Bluetooth and notification permissions are granted before discovery starts, so the
        // flow never stops at a permission prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
        // A caller that left discovery on (the impostor pass) lands on a screen showing "Stop
        // being discoverable". Tapping it brings back "Make discoverable"; otherwise the test
        // navigates to Nearby and then Discover.
        if (NearbyRepository.isDiscoverable.value) tap("Stop being discoverable") else { tap("Nearby"); tap("Discover") }
        tap("Make discoverable")
        // announce returns whether the peer was seen, so it is retried on every poll until
        // discovery on the app side is running.
        until { ada.announce(compose.activity) }
        shown("On your Wi-Fi")
        // The first tap on the row starts the connection and the identity proof. The second tap,
        // after verification, opens the chat. proof lets a caller expect the warning label instead
        // of "✓ verified".
        tap("Ada")
        shown(proof)
        // The peer's side must also finish verifying before the test goes on, not just the label
        // on screen.
        until { ada.appIdentityVerified }
        // Runs while the peer row is still on screen, such as tapping its Save as Hushpal button.
        beforeChat()
        tap("Ada")
        shown("Say hi")
    }

    @Test fun becomeDiscoverableSeeAPeerProveIdentitiesAndOpenAChat() {
        openChatWithAda()
        compose.onNodeWithContentDescription("Back").performClick()
        shown("Ada")
        // say returns the message id, which is then matched against the delivery ack the app sends
        // back.
        val laterId = ada.say("later")
        until { ada.received.any { it.kind == ChatEvent.Kind.DELIVERY_ACK && it.targetId == laterId } }
        val later = NearbyRepository.messages.value[ada.peerId].orEmpty().first { it.id == laterId }
        // lastReadTs must stay below the message time. Here the message arrived after Back was
        // pressed, so it still counts as unread.
        assertTrue(NearbyRepository.lastReadTs(ada.peerId) < later.timeMs) // the closed chat leaves it unread
        tap("Discover")
        tap("Stop being discoverable")
        shown("Make this phone discoverable")
    }

    @Test fun sendReplyReactCopyDeleteWithTypingAndReceipts() {
        openChatWithAda()
        // The chat input is the only node with a set-text action, so it is found without a label.
        compose.onNode(hasSetTextAction()).performTextInput("hello")
        compose.onNodeWithContentDescription("Send").performClick()
        until { ada.received.any { it.kind == ChatEvent.Kind.TEXT && it.text == "hello" } }
        shown("Delivered")
        // The receipt names the id that the peer recorded for "hello", so the app can mark that
        // one message as Read.
        ada.readReceipt(ada.received.first { it.text == "hello" }.msgId)
        shown("Read")
        ada.typing()
        shown("typing…")
        val hiId = ada.say("hi back")
        shown("hi back")
        // The chat is open when "hi back" arrives, so the app sends a read ack for it without any
        // tap.
        until { ada.received.any { it.kind == ChatEvent.Kind.READ_ACK && it.targetId == hiId } }
        // Each action needs its own long press, because the message menu closes after one choice.
        hold("hi back"); tap("👍")
        until { ada.received.any { it.kind == ChatEvent.Kind.REACTION && it.targetId == hiId && it.emoji == "👍" } }
        hold("hi back"); tap("Reply")
        shown("Replying to Ada")
        compose.onNode(hasSetTextAction()).performTextInput("ok")
        compose.onNodeWithContentDescription("Send").performClick()
        // The reply must carry replyToId = hiId, which shows the "Replying to" banner was linked
        // to the held message.
        until { ada.received.any { it.text == "ok" && it.replyToId == hiId } }
        hold("hi back"); tap("Copy")
        until { compose.activity.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text == "hi back" }
        hold("hi back"); tap("Delete for me")
        // "Delete for me" is checked in the repository, because the peer is never told.
        until { NearbyRepository.messages.value[ada.peerId].orEmpty().none { it.id == hiId } }
    }

    @Test fun openPinMuteMarkArchiveAndDeleteChats() {
        // A peer id used only in this test; no WifiPeerStandIn is involved.
        val bea = "hw:0b0b0b0b"
        // The connection and one incoming message are put straight into the repository, so the
        // chat list shows one chat with "1 unread" without any discovery.
        NearbyRepository.setConnection(Peer(bea, "Bea"))
        NearbyRepository.addMessage(ChatMessage("m1", bea, "hey", fromMe = false, timeMs = System.currentTimeMillis()))
        tap("Nearby")
        shown("1 unread")
        hold("Bea", part = true); tap("Pin"); shown("📌")
        hold("Bea", part = true); tap("Mute"); shown("🔕")
        hold("Bea", part = true); tap("Mark as read"); gone("1 unread")
        hold("Bea", part = true); tap("Mark as unread"); shown("1 unread")
        hold("Bea", part = true); tap("Archive"); shown("Archived (1)")
        tap("Archived (1)"); hold("Bea", part = true); tap("Unarchive"); gone("Archived (1)")
        // After pinning and muting, the row title carries both marks, so this exact text opens the
        // chat.
        tap("Bea 📌 🔕"); shown("hey")
        compose.onNodeWithContentDescription("Back").performClick()
        // Deleting the only chat brings back the empty-list text.
        hold("Bea", part = true); tap("Delete"); shown("No chats yet")
    }

    @Test fun hushpalsCompareTrustVerifyRenameMessageAndRemove() {
        openChatWithAda(beforeChat = { on(hasContentDescription("Save as Hushpal")).performClick() })
        // The same phone id comes back with another identity key: a changed security code.
        WifiPeerStandIn("Ada", ada.peerIdBytes).use { impostor ->
            compose.onNodeWithContentDescription("Back").performClick()
            // Discovery is still on from the first pass, so openChatWithAda takes its "Stop being
            // discoverable" branch.
            tap("Discover")
            openChatWithAda(impostor, proof = "⚠ security code changed")
            tap("Ada's security code changed")
            shown("Security code changed")
            // The code both phones show: the stand-in's side computes it from its own key and ours.
            shown(PeerIdentity.safetyNumber(impostor.idPub, LocalIdentity.identityPublicKey))
            // A rename changes the name only: the changed code still waits to be trusted.
            tap("Rename")
            // Clearing first makes the new name replace the old one instead of being appended to
            // it.
            compose.onNode(hasSetTextAction()).apply { performTextClearance(); performTextInput("Ada L.") }
            tap("Save"); shown("Ada L.")
            // Trusting the new code is what turns the status to Verified; the rename before it
            // left the status unchanged.
            tap("Trust new code"); shown("Verified")
            tap("Mark verified"); gone("Mark verified")
            tap("Ada L."); shown("Say hi")
            // The thread opens once: back on the Nearby tab later, the chats list shows.
            tap("Home"); tap("Nearby"); tap("Discover")
            // Tapping the saved marker removes the hushpal, and tapping again saves it. The
            // Hushpals screen then has entries for the Remove buttons.
            on(hasContentDescription("Saved as Hushpal")).performClick()
            until { NearbyRepository.savedHushpals.value.isEmpty() }
            on(hasContentDescription("Save as Hushpal")).performClick()
            tap("Home"); tap("Blocklist · about"); tap("Hushpals")
            // The first and last Remove buttons are pressed, and the wait below passes only when
            // no saved hushpal is left.
            compose.onAllNodesWithText("Remove").onFirst().performClick()
            compose.onAllNodesWithText("Remove").onLast().performClick()
            until { NearbyRepository.savedHushpals.value.isEmpty() }
        }
    }

    @Test fun sendMyLiveTrailToAChatContact() {
        // The server has to be running before the chat's share button creates a live share.
        StubServer.ensureStarted()
        openChatWithAda()
        // Location permission is granted only now, after the chat is open, just before sharing.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        on(hasContentDescription("Share my location")).performClick()
        // The non-null check matters: without it, a message with no trail code would equal a
        // missing share (null == null) and pass.
        until { ada.received.any { it.trailCode != null && it.trailCode == TrailStore.share.value?.code } }
    }

    @Test fun messagesHopOverTheMeshToAPhoneOutOfRange() {
        openChatWithAda()
        compose.onNodeWithContentDescription("Back").performClick()
        // farSays delivers a message from a phone beyond the peer. Its chat appears in the list
        // and is marked "via mesh".
        ada.farSays("hi from afar")
        shown("hi from afar"); tap("Bea"); shown("via mesh")
        compose.onNode(hasSetTextAction()).performTextInput("hello Bea")
        compose.onNodeWithContentDescription("Send").performClick()
        // The reply has to show up in farReceived, so it went through the peer to the far phone.
        until { ada.farReceived.any { it.text == "hello Bea" } }
        shown("Delivered")
    }
}
