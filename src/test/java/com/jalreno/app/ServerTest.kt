/*
 * Starts a local chat server, launches the app against it and signs in through the UI, while a
 * JalreNoApi client acts as a second user. That client both checks that the app's calls reached
 * the server and makes changes the app must pick up live. Replies arrive asynchronously, so the
 * tests poll with waitForText and waitUntil rather than asserting at once.
 */
package com.jalreno.app

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The signed-in jobs, against the chat-server stand-in; a second user talks to it through JalreNoApi. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    /**
     * The rule holds no activity, since start launches the app only after the server is up and
     * seeded.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private var app: ActivityScenario<MainActivity>? = null

    /**
     * Starts the stand-in and then the app, as a user would. The app ends with the test; the stand-in
     * is left running, so that no socket of the app fails and writes to it after the test.
     */
    private fun start(tokenSeconds: Long = 900, admins: Set<String> = emptySet(), before: (JalreNoApi) -> Unit = {}): JalreNoApi {
        // The second value of the returned pair is the server's URL.
        val url = startStandIn(tokenSeconds, admins).second
        // before runs ahead of the launch, so accounts and data it creates are already there when
        // the app first loads.
        return JalreNoApi { url }.also { before(it); app = ActivityScenario.launch(MainActivity::class.java) }
    }

    /**
     * Runs what closing the app, and the replies to its last calls, post for a second after it, so
     * no Compose dispatch is left queued when the looper is reset.
     */
    @After fun stop() {
        app?.close()
        // Twenty rounds of 50ms looper time plus 50ms real sleep give about a second of both.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
    }

    /**
     * Reads the access token as TokenVault stores it.
     */
    private fun vaultToken() = settings("jalreno_tokens_v1").getString("token", null)

    @Test fun chatsOpenedByPhoneReachBothUsersAndMessagesArriveLive() {
        val other = start()
        rule.signIn(true, "+9647500000001", "1234", "Aso")
        rule.waitForText("Start a conversation")
        // The wait failing means no "Sync:" text showed within 2 seconds.
        assertFalse(runCatching { rule.waitForText("Sync:", 2000) }.isSuccess)
        // Dilan registers after Aso signed in; creating the chat with Aso's phone must make it
        // appear in Aso's list without a refresh.
        val token = runBlocking { other.register("+9647500000002", "5678", "Dilan") }.getString("token")
        val chat = runBlocking { other.createDirect(token, "+9647500000001") }.getString("conversationId")
        rule.waitForText("Dilan")
        // The server titles the chat with Aso's name on Dilan's side.
        assertTrue(runBlocking { other.chatList(token) }.toString().contains("\"title\":\"Aso\""))
        rule.onNodeWithText("Dilan").performTouchInput { longClick() }
        rule.onNodeWithText("Pin").performClick()
        // Each send passes its own last argument, n1 then n2.
        runBlocking { other.send(token, chat, "Hello from Dilan", "n1") }
        rule.waitForText("Hello from Dilan")
        rule.onNodeWithText("Favorites").performClick()
        rule.onNodeWithText("Dilan").performClick()
        runBlocking { other.send(token, chat, "Are you there?", "n2") }
        rule.waitForText("Are you there?")
        rule.onNode(hasSetTextAction()).performTextReplacement("Hi Dilan")
        rule.onNodeWithContentDescription("Send").performClick()
        // Polls the server for up to 10 seconds until Aso's reply is stored.
        rule.waitUntil(10_000) { runBlocking { other.getMessages(token, chat) }.toString().contains("Hi Dilan") }
    }

    @Test fun logInChecksThePinAndLoadsTheAdministratorsCalls() {
        // Aso is made an administrator, and both accounts, a message and a call invite exist
        // before the app starts.
        start(admins = setOf("+9647500000001")) { api ->
            runBlocking { api.register("+9647500000001", "1234", "Aso") }
            val token = runBlocking { api.register("+9647500000002", "5678", "Dilan") }.getString("token")
            val chat = runBlocking { api.createDirect(token, "+9647500000001") }.getString("conversationId")
            runBlocking { api.send(token, chat, "Hello from Dilan", "n1"); api.callInvite(token, "+9647500000001", true) }
        }
        // PIN 9999 is refused with the error text; 1234 then signs in.
        rule.signIn(false, "+9647500000001", "9999")
        rule.waitForText("Wrong phone number or PIN.")
        rule.signIn(false, "+9647500000001", "1234")
        rule.waitForText("Dilan")
        rule.onNodeWithText("Dilan").performClick()
        // The open conversation shows the other user as online.
        rule.waitForText("online")
        rule.waitForText("Hello from Dilan")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Calls").performClick()
        rule.waitForText("Dilan")
        // After a relaunch the menu offers Server connection, which HomeTest shows the preview
        // menu lacks.
        app?.close()
        app = ActivityScenario.launch(MainActivity::class.java)
        rule.menu("Server connection")
        rule.onNodeWithText("HTTPS API URL").assertExists()
    }

    @Test fun anExpiredTokenIsRenewedOnce() {
        // Tokens last 1 second, so after the 1.5 second sleep creating a channel must succeed with
        // a renewed token.
        val api = start(tokenSeconds = 1)
        rule.signIn(true, "+9647500000001", "1234", "Aso")
        rule.waitForText("Start a conversation")
        val first = vaultToken()
        Thread.sleep(1500)
        rule.menu("Create channel")
        rule.type("Your name", "Lake News")
        rule.onNodeWithText("Create").performClick()
        rule.waitForText("Find channels")
        rule.onNodeWithText("Lake News").assertExists()
        // The stored token changed, so a renewal was written to the vault.
        assertNotEquals(first, vaultToken())
        val token = runBlocking { api.register("+9647500000002", "5678", "Dilan") }.getString("token")
        // Another user sees the channel, so it was stored on the server.
        assertTrue(runBlocking { api.listChannels(token) }.toString().contains("Lake News"))
    }

    @Test fun creationPagesStoreOnTheServer() {
        val api = start()
        val token = runBlocking { api.register("+9647500000002", "5678", "Dilan") }.getString("token")
        rule.signIn(true, "+9647500000001", "1234", "Aso")
        rule.waitForText("Start a conversation")
        rule.menu("New chat")
        rule.type("Phone number", "+9647500000009")
        rule.onNodeWithText("Create").performClick()
        // A phone number with no account gives an error and no chat.
        rule.waitForText("No account has this phone number.")
        rule.type("Phone number", "+9647500000002")
        rule.onNodeWithText("Create").performClick()
        // A known number opens the conversation with Dilan, shown as online.
        rule.waitForText("online")
        rule.onNodeWithText("Dilan").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Updates").performClick()
        rule.onNodeWithText("My status").performClick()
        rule.type("Status", "At the lake")
        rule.onNodeWithText("Create").performClick()
        // Polls until the server lists a story whose author is Aso.
        rule.waitUntil(10_000) { runBlocking { api.listStories(token) }.toString().contains("\"authorName\":\"Aso\"") }
        rule.waitForText("Aso")
    }
}
