package com.welrimex.app.ui

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.welrimex.app.MainActivity
import com.welrimex.app.nearby.NearbyController
import com.welrimex.app.nearby.NearbyRepository
import com.welrimex.app.nearby.WifiPeerStandIn
import com.welrimex.app.nearby.protocol.ChatEvent
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NearbyTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ada = WifiPeerStandIn("Ada")

    @After fun tearDown() {
        NearbyController.stopDiscoverable(compose.activity)
        NearbyRepository.wipe()
        ada.close()
    }

    private fun until(cond: () -> Boolean) = compose.waitUntil(15_000) { cond() }
    private fun shown(text: String) = until { runCatching { compose.onNodeWithText(text, substring = true).assertExists() }.isSuccess }
    private fun find(text: String) = hasText(text).also { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(it) } }
    private fun tap(text: String) = compose.onNode(find(text)).performClick()
    private fun hold(text: String) = compose.onNode(find(text)).performTouchInput { longClick() }

    /** Nearby tab → Discover → make discoverable → the stand-in's phone shows up → connect → chat. */
    private fun openChatWithAda() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
        tap("Nearby")
        tap("Discover peers")
        tap("Make discoverable")
        until { ada.announce(compose.activity) }
        shown("On your Wi-Fi")
        tap("Ada")
        shown("✓ verified")
        until { ada.appIdentityVerified }
        tap("Ada")
        shown("Say hi")
    }

    @Test fun becomeDiscoverableSeeAPeerProveIdentitiesAndOpenAChat() {
        openChatWithAda()
        compose.onNodeWithContentDescription("Back").performClick()
        shown("Ada")
        tap("Discover")
        tap("Stop being discoverable")
        shown("Make this phone discoverable")
    }

    @Test fun sendReplyReactCopyDeleteWithTypingAndReceipts() {
        openChatWithAda()
        compose.onNode(hasSetTextAction()).performTextInput("hello")
        compose.onNodeWithContentDescription("Send").performClick()
        until { ada.received.any { it.kind == ChatEvent.Kind.TEXT && it.text == "hello" } }
        shown("Delivered")
        ada.readReceipt(ada.received.first { it.text == "hello" }.msgId)
        shown("Read")
        ada.typing()
        shown("typing…")
        val hiId = ada.say("hi back")
        shown("hi back")
        until { ada.received.any { it.kind == ChatEvent.Kind.READ_ACK && it.targetId == hiId } }
        hold("hi back"); tap("👍")
        until { ada.received.any { it.kind == ChatEvent.Kind.REACTION && it.targetId == hiId && it.emoji == "👍" } }
        hold("hi back"); tap("Reply")
        shown("Replying to Ada")
        compose.onNode(hasSetTextAction()).performTextInput("ok")
        compose.onNodeWithContentDescription("Send").performClick()
        until { ada.received.any { it.text == "ok" && it.replyToId == hiId } }
        hold("hi back"); tap("Copy")
        until { compose.activity.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text == "hi back" }
        hold("hi back"); tap("Delete for me")
        until { NearbyRepository.messages.value[ada.peerId].orEmpty().none { it.id == hiId } }
    }
}
