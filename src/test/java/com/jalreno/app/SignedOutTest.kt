package com.jalreno.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignedOutTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsSignInScreen() {
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Welcome to JalreNo").assertExists()
        rule.onNodeWithText("Explore UI preview").assertExists()
    }
}
