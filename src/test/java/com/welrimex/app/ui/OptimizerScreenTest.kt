/*
 * Checks that opening Bundle optimizer from the home list lands on its locked screen: the title
 * and the Unlock Optimizer button exist, and the network comparison control does not.
 */
package com.welrimex.app.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.welrimex.app.MainActivity
import com.welrimex.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OptimizerScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun optimizerStaysLockedBehindItsUnlock() {
        StubServer.ensureStarted()
        // The row may not be composed until the list is scrolled, so the first scrollable node is
        // scrolled to it before the click.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Bundle optimizer"))
        compose.onNodeWithText("Bundle optimizer").performClick()
        // Waits for navigation and recomposition to settle, so the three assertions below see the
        // new screen.
        compose.waitForIdle()
        compose.onNodeWithText("Smart Bundle Optimizer").assertExists()
        compose.onNodeWithText("Unlock Optimizer").assertExists()
        compose.onNodeWithText("Compare for network").assertDoesNotExist()
    }
}
