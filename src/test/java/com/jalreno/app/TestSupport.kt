package com.jalreno.app

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.jalreno.stubs.ChatServer

/** The app's private preferences file of that name: its settings by default. */
fun settings(file: String = "jalreno_settings_v1") = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(file, Context.MODE_PRIVATE)

/** Starts the chat-server stand-in, trusts its certificate and points the app's Server setting at it. */
fun startStandIn(tokenSeconds: Long = 900, admins: Set<String> = emptySet(), port: Int = 0): Pair<ChatServer, String> {
    val server = ChatServer(tokenSeconds, admins)
    val url = server.start(port)
    server.trustInThisJvm()
    settings().edit().putString("api_url", url).commit()
    return server to url
}

fun ComposeTestRule.waitForText(text: String, millis: Long = 10_000) = waitUntil(millis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.type(label: String, text: String) = onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

/** Fills the English sign-in form and presses its button (the last node with the mode's label). */
fun ComposeTestRule.signIn(register: Boolean, phone: String, pin: String, name: String = "") {
    onNodeWithText("English").performClick()
    if (!register) onAllNodes(hasText("Sign in")).onFirst().performClick()
    if (register) type("Your name", name)
    type("Phone number", phone)
    type("PIN (4–8 digits)", pin)
    onAllNodes(hasText(if (register) "Create account" else "Sign in")).onLast().performScrollTo().performClick()
}

fun ComposeTestRule.menu(entry: String) {
    onNodeWithContentDescription("Menu").performClick()
    onNodeWithText(entry).performClick()
}

/** The system back. */
fun AndroidComposeTestRule<*, MainActivity>.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

/** Opens the example-data preview from the sign-in screen, in English. */
fun ComposeTestRule.openPreview() {
    onNodeWithText("English").performClick()
    onNodeWithText("Explore UI preview").performScrollTo().performClick()
}
