package com.jalreno.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun signUpOpensHomeAndTheOtherUsersChatArrivesLive() {
        val (server, url) = startStandIn()
        ActivityScenario.launch(MainActivity::class.java)
        rule.signIn(true, "+9647500000001", "1234", "Aso")
        try { rule.waitForText("Start a conversation") } catch (e: Throwable) { println(rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE)); throw e }
        val other = JalreNoApi { url }
        val token = runBlocking { other.register("+9647500000002", "5678", "Dilan") }.getString("token")
        val chat = runBlocking { other.createDirect(token, "+9647500000001") }.getString("conversationId")
        rule.waitForText("Dilan")
        rule.onNodeWithText("Dilan").performClick()
        runBlocking { other.send(token, chat, "Hello from Dilan", "n1") }
        rule.waitForText("Hello from Dilan")
        server.stop()
    }
}
