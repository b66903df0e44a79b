package com.welrimex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnHomeWithItsTiles() {
        compose.onNodeWithText("Mobile data · last 30 days").assertExists()
        compose.onNodeWithText("Find blockers").assertExists()
        compose.onNodeWithText("Block sites").assertExists()
    }

    @Test
    fun aTabSwitchAndADetailRouteOpenAndGoBack() {
        compose.onNodeWithText("Block sites").performClick()
        compose.onNodeWithText("Privacy").assertExists()
        compose.onNodeWithText("Home").performClick()
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Settings"))
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Find blockers").assertDoesNotExist()
        compose.onNodeWithText("Settings").assertExists()
        // A screen opened from Settings goes back to Settings, and Settings back to Home.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("What's new"))
        compose.onNodeWithText("What's new").performClick()
        pressBack()
        compose.onNodeWithText("Settings").assertExists()
        compose.onNodeWithText("Find blockers").assertDoesNotExist()
        pressBack()
        compose.onNodeWithText("Find blockers").assertExists()
    }

    private fun pressBack() {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }
}
