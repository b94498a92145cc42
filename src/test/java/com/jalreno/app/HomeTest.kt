/*
 * Runs Robolectric UI tests that launch MainActivity, enter preview and drive the home screen:
 * search, the overflow menu, tabs and their floating buttons, chat filter chips, pinning, status,
 * channel and call details, and the notice. Each test gets a fresh activity from the rule and
 * relies on the fixed preview data, such as the chats Dilan and Aso Ahmed. Results are checked by
 * visible text and content descriptions.
 */
package com.jalreno.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun topBarSearchesAndItsMenuLeadsToEachPage() {
        rule.openPreview()
        rule.onNodeWithContentDescription("Search").performClick()
        // "dil" still finds "Dilan", so the search ignores case; "Aso Ahmed" does not contain it
        // and drops out.
        rule.onNodeWithText("Search").performTextReplacement("dil")
        rule.onNodeWithText("Dilan").assertExists()
        rule.onNodeWithText("Aso Ahmed").assertDoesNotExist()
        // The top bar camera only gives the preview notice.
        rule.onNodeWithContentDescription("Camera").performClick()
        rule.onNodeWithText("This action is available in preview only; no data is sent.").assertExists()
        rule.onNodeWithContentDescription("Menu").performClick()
        // Server connection is not offered in the preview menu; ServerTest reaches it after a
        // relaunch.
        rule.onNodeWithText("Server connection").assertDoesNotExist()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Log out").assertExists()
        // Each pair holds a menu entry and a text that proves its page opened; the group page asks
        // for "Your name".
        for ((entry, shows) in listOf("New chat" to "Phone number", "New group" to "Your name", "Create channel" to "About", "Notifications" to "Push notifications need server and Firebase configuration.", "Privacy" to "This preview uses number + PIN without SMS verification. Numbers are not verified identities.", "Appearance" to "Dark mode")) {
            // On the first pass this leaves Settings; later it leaves the page opened before.
            rule.back()
            rule.menu(entry)
            rule.onNodeWithText(shows).assertExists()
        }
    }

    @Test fun tabsAndTheirFloatingButtons() {
        rule.openPreview()
        // Each triple holds a tab, its floating button's description and the field label on the
        // page that button opens.
        for ((tab, button, page) in listOf(Triple("Chats", "New chat", "Phone number"), Triple("Updates", "Add status", "Status"), Triple("Communities", "New community", "Your name"))) {
            rule.onNodeWithText(tab).performClick()
            rule.onNodeWithContentDescription(button).performClick()
            rule.onNodeWithText(page).assertExists()
            rule.back()
        }
        rule.onNodeWithText("Calls").performClick()
        rule.onNodeWithText("Recent calls").assertExists()
        // The Calls tab has no new-chat button.
        rule.onNodeWithContentDescription("New chat").assertDoesNotExist()
    }

    @Test fun chipsFilterTheChatsAndALongPressPinsOne() {
        rule.openPreview()
        // The chips filter the list: Unread keeps Family Group and hides Dilan; Groups keeps
        // Hawler Friends and hides Aso Ahmed.
        rule.onNodeWithText("Unread").performClick()
        rule.onNodeWithText("Family Group").assertExists()
        rule.onNodeWithText("Dilan").assertDoesNotExist()
        rule.onNodeWithText("Groups").performClick()
        rule.onNodeWithText("Hawler Friends").assertExists()
        rule.onNodeWithText("Aso Ahmed").assertDoesNotExist()
        rule.onNodeWithText("Favorites").performClick()
        // Favorites starts empty, so the empty-state text shows.
        rule.onNodeWithText("Start a conversation").assertExists()
        rule.onNodeWithText("All").performClick()
        // A long press offers Pin; a pinned chat then appears under Favorites, and unpinning
        // empties it again.
        rule.onNodeWithText("Dilan").performTouchInput { longClick() }
        rule.onNodeWithText("Pin").performClick()
        rule.onNodeWithText("Favorites").performClick()
        rule.onNodeWithText("Dilan").assertExists()
        rule.onNodeWithText("Dilan").performTouchInput { longClick() }
        rule.onNodeWithText("Unpin").performClick()
        rule.onNodeWithText("Start a conversation").assertExists()
        rule.onNodeWithText("All").performClick()
        // Opening a chat shows its last preview message.
        rule.onNodeWithText("Design Team").performClick()
        rule.onNodeWithText("New JalreNo designs are ready.").assertExists()
    }

    @Test fun updatesOpenTheTappedStatusAndChannel() {
        rule.openPreview()
        rule.onNodeWithText("Updates").performClick()
        // Sara's status opens a detail page with her time and the translated not-ready text.
        rule.onNodeWithText("Sara").performClick()
        rule.onNodeWithText("Today at 08:24").assertExists()
        rule.onNodeWithText("Story synchronization requires a backend connection.").assertExists()
        rule.back()
        // The channel sits below the first screen, so it is scrolled into view before the tap.
        rule.onNodeWithText("Kurdistan Tech").performScrollTo().performClick()
        rule.onNodeWithText("840 followers").assertExists()
        rule.onNodeWithText("Channel posts will appear here").assertExists()
        rule.back()
        // My status leads to the creation form rather than to a detail page.
        rule.onNodeWithText("My status").performClick()
        rule.onNodeWithText("Create").assertExists()
    }

    @Test fun communitiesTabOpensNewCommunity() {
        rule.openPreview()
        rule.onNodeWithText("Communities").performClick()
        rule.onNodeWithText("Your communities").assertExists()
        rule.onNodeWithText("New community").performClick()
        rule.onNodeWithText("Create").assertExists()
    }

    @Test fun callsTabOpensTheTappedCallWhoseButtonsGiveTheNotice() {
        rule.openPreview()
        rule.onNodeWithText("Calls").performClick()
        rule.onNodeWithText("Create call link").performClick()
        rule.onNodeWithText("Real-time calling requires WebRTC signaling and TURN setup.").assertExists()
        // Dismissing first makes sure the later check finds a freshly raised notice.
        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.onNodeWithText("Dilan").performClick()
        rule.onNodeWithText("Yesterday, 21:15").assertExists()
        // The call arrow's description marks this call as incoming.
        rule.onNodeWithContentDescription("Incoming").assertExists()
        rule.onNodeWithText("Video call").performClick()
        rule.onNodeWithText("Real-time calling requires WebRTC signaling and TURN setup.").assertExists()
    }

    /** Native graphics, so that the notice is as wide as its text. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun backGoesHomeAndAMessageCanBeDismissed() {
        rule.openPreview()
        rule.menu("Settings")
        rule.onNodeWithText("Profile").performClick()
        rule.onNodeWithText("Unverified phone number").assertExists()
        rule.back()
        rule.onNodeWithText("Aso Ahmed").assertExists()
        rule.onNodeWithContentDescription("Camera").performClick()
        // The test expects the notice to have gone by itself within 3.1 seconds of test clock.
        rule.mainClock.advanceTimeBy(3100)
        rule.onNodeWithText("This action is available in preview only; no data is sent.").assertDoesNotExist()
        // On each tab a notice is raised and dismissed, after which the tab's floating button must
        // still be there.
        for ((tab, button) in listOf("Chats" to "New chat", "Updates" to "Add status", "Communities" to "New community")) {
            rule.onNodeWithText(tab).performClick()
            rule.onNodeWithContentDescription("Camera").performClick()
            rule.onNodeWithContentDescription("Dismiss").performClick()
            rule.onNodeWithText("This action is available in preview only; no data is sent.").assertDoesNotExist()
            rule.onNodeWithContentDescription(button).assertExists()
        }
    }
}
