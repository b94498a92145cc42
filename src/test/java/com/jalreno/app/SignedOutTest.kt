/*
 * Robolectric Compose tests that start MainActivity signed out and drive its screens only through
 * visible text and content descriptions. Every test first taps the "English" chip, directly or
 * through the signIn and openPreview helpers, so the English strings it checks can be found. The
 * rule gives each test a fresh activity, and one test rebuilds it to check that the chosen
 * language is kept.
 */
package com.jalreno.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignedOutTest {
    /**
     * Launches MainActivity for each test and exposes both the Compose node finders and
     * activityRule, whose scenario is recreated below.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheSignInScreen() {
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Welcome to JalreNo").assertExists()
        rule.onNodeWithText("Explore UI preview").assertExists()
    }

    @Test fun languageChipSwitchesEveryLabelAndSurvivesARestart() {
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Phone number").assertExists()
        rule.onNodeWithText("العربية").performClick()
        rule.onNodeWithText("مرحباً بك في JalreNo").assertExists()
        rule.onNodeWithText("رقم الهاتف").assertExists()
        // Destroys and rebuilds the activity, so finding the Arabic label afterwards shows the
        // language choice is restored rather than held only in the old composition.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("رقم الهاتف").assertExists()
    }

    @Test fun signUpShowsTheErrorOfABadPhonePinOrName() {
        // Each attempt breaks one rule: a phone without the leading "+" and country code, then a
        // two-digit PIN, then a one-letter name. signIn replaces every field's text each time, and
        // the error is dismissed before the next try.
        rule.signIn(true, "07501234567", "1234", "Aso")
        rule.onNodeWithText("Enter a valid international number such as +9647501234567").assertExists()
        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.signIn(true, "+9647501234567", "12", "Aso")
        rule.onNodeWithText("PIN must contain 4–8 digits").assertExists()
        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.signIn(true, "+9647501234567", "1234", "A")
        rule.onNodeWithText("Enter your display name").assertExists()
    }

    @Test fun previewShowsTheExampleDataUnderTheBanner() {
        rule.openPreview()
        rule.onNodeWithText("PREVIEW · Local example data").assertExists()
        rule.onNodeWithText("Aso Ahmed").assertExists()
        rule.onNodeWithText("See you tomorrow! 👋").assertExists()
    }

    @Test fun serverButtonPointsToSettings() {
        rule.onNodeWithText("English").performClick()
        // The button can sit below the visible area, so it is scrolled into view before the click.
        rule.onNodeWithText("Server connection").performScrollTo().performClick()
        rule.onNodeWithText("Server URL can be changed in Settings after entering preview.").assertExists()
        // The welcome text is still present, so this button shows a hint and does not leave the
        // sign-in screen.
        rule.onNodeWithText("Welcome to JalreNo").assertExists()
    }
}
