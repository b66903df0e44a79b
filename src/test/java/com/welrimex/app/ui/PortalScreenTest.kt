/*
 * Checks that a stored portal session the server rejects is dropped, and that a voucher sign-in it
 * refuses leaves the app signed out. The session is written into PortalPrefs before navigating, so
 * opening Manage organisations is what sends it to the server started in init.
 */
package com.welrimex.app.ui

import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.welrimex.app.MainActivity
import com.welrimex.app.portal.PortalPrefs
import com.welrimex.stubs.StubServer
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PortalScreenTest {
    /**
     * Started in init, before the rule launches MainActivity, so the server is up on the
     * activity's first request.
     */
    init { StubServer.ensureStarted() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aSessionTheServerRejectsIsDroppedAndTheVoucherSignInIsRefused() {
        val ctx = compose.activity
        // Written after launch but before the portal screen opens, so the screen reads this
        // session when it first loads.
        PortalPrefs.setSession(ctx, "stale-token", "boss@acme.example")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Blocklist · about"))
        compose.onNodeWithText("Blocklist · about").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Manage organisations"))
        compose.onNodeWithText("Manage organisations").performClick()
        compose.waitUntil(30_000) { 
            // The main looper is idled on every poll so that posted results run. The wait passes
            // only when the session has been cleared and the sign-in form has appeared.
            shadowOf(Looper.getMainLooper()).idle()
            !PortalPrefs.isSignedIn(ctx) && compose.onAllNodes(hasText("Email")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Email").performTextInput("boss@acme.example")
        compose.onNodeWithText("Voucher code").performTextInput("VOUCHER1")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodes(hasText("Invalid email or code.")).fetchSemanticsNodes().isNotEmpty()
        }
        // The refusal must not leave a session behind.
        assertFalse(PortalPrefs.isSignedIn(ctx))
    }
}
