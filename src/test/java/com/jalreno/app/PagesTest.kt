/*
 * Drives MainActivity through Robolectric and checks results by visible text, by vertical order on
 * screen, and by what the endpoint setting wrote to shared preferences.
 */
package com.jalreno.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The conversation, creation and settings pages, in preview. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Passes only when the first text starts strictly higher on screen than the second; each text
     * must match exactly one node.
     */
    private fun above(upper: String, lower: String) = assertTrue(rule.onNodeWithText(upper).getUnclippedBoundsInRoot().top < rule.onNodeWithText(lower).getUnclippedBoundsInRoot().top)

    @Test fun conversationSendsTextAndPickedMediaAndMovesTheChatUp() {
        rule.openPreview()
        rule.onNodeWithText("Design Team").performClick()
        rule.onNodeWithText("New JalreNo designs are ready.").assertExists()
        // The conversation's audio call button gives the calling notice.
        rule.onNodeWithContentDescription("Audio call").performClick()
        rule.onNodeWithText("Real-time calling requires WebRTC signaling and TURN setup.").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        rule.onNodeWithContentDescription("Send").performClick()
        // After sending "   " no bubble shows the "Now" time, so blank text adds no message.
        rule.onNodeWithText("Now").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("Ship it")
        rule.onNodeWithContentDescription("Send").performClick()
        // The new message is appended below the chat's existing last message.
        above("Great work everyone", "Ship it")
        rule.onNodeWithContentDescription("Media").performClick()
        // The Robolectric shadow captures the picker intent and sends back a content URI as its
        // result; the picker callback then adds it as a media message.
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/7")))
        rule.onNodeWithText("Media").assertExists()
        rule.onNodeWithContentDescription("Attach").performClick()
        // The camera in the attachment row gives the preview notice.
        rule.onNodeWithText("Camera").performClick()
        rule.onNodeWithText("This action is available in preview only; no data is sent.").assertExists()
        rule.back()
        // Back on the list, the chat just written in has moved above Aso Ahmed and previews the
        // text sent.
        above("Design Team", "Aso Ahmed")
        rule.onNodeWithText("You: Ship it").assertExists()
    }

    @Test fun creationPagesAddAStatusAndAChannelFirstAndNoticeTheRest() {
        rule.openPreview()
        // In preview both New chat and New group only give the notice.
        for (entry in listOf("New chat", "New group")) {
            rule.menu(entry)
            rule.onNodeWithText("Create").performClick()
            rule.onNodeWithText("This action is available in preview only; no data is sent.").assertExists()
            rule.back()
        }
        rule.menu("Create channel")
        // A channel's name goes into the "Your name" field, the label that CreationScreen gives
        // that page.
        rule.type("Your name", "Kurdish Poetry")
        rule.type("About", "Poems every day")
        rule.onNodeWithText("Create").performClick()
        // The new channel is listed above the existing JalreNo Official.
        above("Kurdish Poetry", "JalreNo Official")
        rule.onNodeWithText("My status").performClick()
        rule.type("Status", "At the lake")
        rule.onNodeWithText("Create").performClick()
        // The new status, timed "Just now", is listed above the one from 12 minutes ago.
        above("Just now", "12 minutes ago")
    }

    @Test fun settingsSwitchLanguageAndThemeForGoodAndLogOutKeepsThem() {
        rule.openPreview()
        rule.menu("Settings")
        rule.onNodeWithText("Appearance").performClick()
        rule.onNodeWithText("Dark mode").performClick()
        rule.back()
        rule.menu("Settings")
        rule.onNodeWithText("App language").performClick()
        rule.onNodeWithText("العربية").performClick()
        rule.onNodeWithText("لغة التطبيق").assertExists()
        // English is picked again so the English lookups below still match.
        rule.onNodeWithText("English").performClick()
        rule.back()
        rule.menu("Settings")
        rule.onNodeWithText("Log out").performClick()
        // After logout the activity is recreated and shows the welcome screen; back in preview,
        // Dark mode is still selected.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Welcome to JalreNo").assertExists()
        rule.openPreview()
        rule.menu("Appearance")
        rule.onNodeWithText("Dark mode").assertIsSelected()
    }

    @Test fun serverSettingRefusesABadUrlAndSavesAGoodOne() {
        rule.openPreview()
        rule.menu("Settings")
        rule.onNodeWithText("Server connection").performClick()
        rule.type("HTTPS API URL", "http://chat.example.org/api/v1")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Enter a full HTTPS API URL, e.g. https://chat.example.com/api/v1").assertExists()
        // The http address is refused and nothing is written under api_url.
        assertEquals(null, settings().getString("api_url", null))
        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.type("HTTPS API URL", "https://chat.example.org/api/v1/")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("API address saved. Restart the session to reconnect.").assertExists()
        // The saved address drops the trailing slash.
        assertEquals("https://chat.example.org/api/v1", settings().getString("api_url", null))
    }
}
