/*
 * Holds the app's Compose-observable state and the actions that change it. Settings and the cached
 * profile live in SharedPreferences, session tokens live in TokenVault, and the five lists are
 * filled either from the API or, in preview mode, from DemoData. Sign-in runs authenticate, then
 * session, refresh and connectRealtime, and that order matters because refresh and connectRealtime
 * return early while the token is empty. After sign-in, each API request except the socket goes
 * through authorised, which renews the session and retries once on a 401. Socket events hop to the
 * main looper and trigger a refresh, plus a message reload when a conversation is open.
 */
package com.jalreno.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class JalreNoStore(private val context: Context) {
    /**
     * Holds language, theme, API address and the cached phone, name and user JSON, while both
     * session tokens are kept in the vault instead.
     */
    private val prefs = context.getSharedPreferences("jalreno_settings_v1", Context.MODE_PRIVATE)
    private val vault = TokenVault(context)
    private var socket: WebSocket? = null

    var language by mutableStateOf(prefs.getString("language", "ku") ?: "ku")
    var apiUrl by mutableStateOf(prefs.getString("api_url", "https://api.example/api/v1") ?: "https://api.example/api/v1")
    var dark by mutableStateOf(prefs.getBoolean("dark", false))
    /**
     * Read once at construction, and an empty string here means no session.
     */
    var token by mutableStateOf(vault.load().orEmpty())
    var preview by mutableStateOf(false)
    var phone by mutableStateOf(prefs.getString("phone", "").orEmpty())
    var name by mutableStateOf(prefs.getString("name", "").orEmpty())
    var tab by mutableStateOf(0)
    var page by mutableStateOf("home")
    var activeChat by mutableStateOf("")
    var activeDetail by mutableStateOf("")
    var busy by mutableStateOf(false)
    var error by mutableStateOf("")
    var notice by mutableStateOf("")
    var search by mutableStateOf("")
    /**
     * Parsed back from the JSON string that session writes under "user".
     */
    var activeUser by mutableStateOf(prefs.getString("user", null)?.let { JSONObject(it) })
    var selectedChatId by mutableStateOf("")
    var showActionSheet by mutableStateOf(false)

    val chats = mutableStateListOf<ChatRow>()
    val messages = mutableStateListOf<ChatMessage>()
    val statuses = mutableStateListOf<StatusRow>()
    val channels = mutableStateListOf<ChannelRow>()
    val calls = mutableStateListOf<CallRow>()

    /**
     * The lambda is read on each request, so a new apiUrl applies without rebuilding the client.
     */
    internal val api = JalreNoApi { apiUrl }
    /**
     * True in preview even though the token is empty.
     */
    val loggedIn get() = token.isNotEmpty() || preview

    fun openTab(index: Int) { tab = index }
    fun clearMessages() { error = ""; notice = "" }
    fun chooseLanguage(code: String) { language = code; prefs.edit().putString("language", code).apply() }
    fun chooseDark(value: Boolean) { dark = value; prefs.edit().putBoolean("dark", value).apply() }
    fun setEndpoint(value: String): Boolean {
        val clean = value.trim().trimEnd('/')
        return if (clean.startsWith("https://") && "/api/" in clean) { apiUrl = clean; prefs.edit().putString("api_url", clean).apply(); notice = "API address saved. Restart the session to reconnect."; true }
        else { error = "Enter a full HTTPS API URL, e.g. https://chat.example.com/api/v1"; false }
    }

    /**
     * Clears the token so that refresh, connectRealtime and the authorised calls are skipped, and
     * each list is replaced wholesale with the demo data.
     */
    fun preview() {
        preview = true; token = ""; page = "home"; tab = 0
        chats.clear(); chats += DemoData.chats; messages.clear(); messages += DemoData.messages
        statuses.clear(); statuses += DemoData.statuses; channels.clear(); channels += DemoData.channels
        calls.clear(); calls += DemoData.calls; name = "Guest preview"
    }

    /**
     * Keeps language, theme and API address. It drops only the tokens and the cached phone, name
     * and user record.
     */
    fun logout() { socket?.close(1000, "logout"); socket = null; vault.clear(); token = ""; activeUser = null; preview = false; name = ""; phone = ""; prefs.edit().remove("phone").remove("name").remove("user").apply(); chats.clear(); messages.clear(); statuses.clear(); channels.clear(); calls.clear(); page = "home"; tab = 0 }

    /**
     * A blank token makes check throw IllegalStateException, which authenticate turns into error.
     * The display name falls back to the phone number when the server sends no name.
     */
    private fun session(body: JSONObject) {
        val newToken = body.optString("token"); check(newToken.isNotBlank()) { "Server did not return a session token." }
        vault.save(newToken, body.optString("refreshToken")); token = newToken; preview = false
        val user = body.optJSONObject("user"); activeUser = user; phone = user?.optString("phone").orEmpty()
        name = user?.optString("name").orEmpty().ifBlank { phone }
        prefs.edit().putString("phone", phone).putString("name", name).putString("user", user?.toString()).apply(); page = "home"; tab = 0
    }

    /**
     * Validates before any request. "+9647501234567" passes because it has a non-zero first digit
     * followed by 12 more, within 6 to 14, and a PIN of "123" fails because it needs 4 to 8
     * digits. The name is checked only when registering.
     */
    suspend fun authenticate(registration: Boolean, phoneInput: String, pin: String, nameInput: String) {
        if (!phoneInput.matches(Regex("^\\+[1-9][0-9]{6,14}$"))) { error = "Enter a valid international number such as +9647501234567"; return }
        if (!pin.matches(Regex("^[0-9]{4,8}$"))) { error = "PIN must contain 4–8 digits"; return }
        if (registration && nameInput.trim().length < 2) { error = "Enter your display name"; return }
        busy = true; error = ""
        // refresh and connectRealtime catch their own errors into notice, so only a failure from
        // register, login or session reaches error here.
        try { session(if (registration) api.register(phoneInput, pin, nameInput.trim()) else api.login(phoneInput, pin)); refresh(); connectRealtime() }
        catch (ex: Exception) { error = ex.message ?: "Connection failed" }
        finally { busy = false }
    }

    /**
     * Returns false when no refresh token is stored, when either returned token is blank, or when
     * the renew request throws. Only on success are both stored tokens and the token state
     * replaced.
     */
    private suspend fun renewSession(): Boolean {
        val refresh = vault.loadRefresh() ?: return false
        return try {
            val body = api.renew(refresh)
            val freshToken = body.optString("token")
            val freshRefresh = body.optString("refreshToken")
            if (freshToken.isNotBlank() && freshRefresh.isNotBlank()) {
                vault.save(freshToken, freshRefresh)
                token = freshToken
                true
            } else false
        } catch (ex: Exception) { false }
    }

    /**
     * The action takes the token as an argument so the retry sees the renewed one. A failure other
     * than a 401, a failed renewal, or a second failure is rethrown, and exceptions other than
     * ApiFailure pass straight through.
     */
    private suspend fun <T> authorised(action: suspend (String) -> T): T =
        try {
            action(token)
        } catch (failure: ApiFailure) {
            if (failure.statusCode != 401 || !renewSession()) throw failure
            action(token)
        }

    /**
     * Does nothing without a token, which covers preview mode.
     */
    suspend fun refresh() {
        if (token.isBlank()) return
        try {
            val conversations = authorised { api.chatList(it) }.optJSONArray("conversations") ?: JSONArray()
            // Each section is cleared only after its own request succeeds. If a later request
            // fails, earlier sections are already replaced and later ones stay stale, and the
            // failure goes to `notice`. Pins are the app's own, so they are kept by chat id.
            val pins = chats.filter { it.pinned }.map { it.id }.toSet()
            // Missing fields fall back to defaults such as the title "Chat", and the pinned flag
            // is restored when the id was in pins.
            chats.clear(); for (i in 0 until conversations.length()) conversations.optJSONObject(i)?.let { o -> chats += ChatRow(o.optString("id"), o.optString("title", "Chat"), o.optString("lastMessage", ""), o.optString("time", ""), o.optInt("unread", 0), o.optBoolean("group", false), o.optString("id") in pins) }
            val stories = authorised { api.listStories(it) }.optJSONArray("stories") ?: JSONArray()
            // The last value follows the list position modulo 4, so the sixth story (index 5) gets
            // 1.
            statuses.clear(); for (i in 0 until stories.length()) stories.optJSONObject(i)?.let { o -> statuses += StatusRow(o.optString("id"), o.optString("authorName", "User"), o.optString("time", "Recent"), i % 4) }
            val remoteChannels = authorised { api.listChannels(it) }.optJSONArray("channels") ?: JSONArray()
            channels.clear(); for (i in 0 until remoteChannels.length()) remoteChannels.optJSONObject(i)?.let { o -> channels += ChannelRow(o.optString("id"), o.optString("name"), o.optString("description"), o.optString("followers", "0")) }
            val remoteCalls = authorised { api.callHistory(it) }.optJSONArray("calls") ?: JSONArray()
            calls.clear(); for (i in 0 until remoteCalls.length()) remoteCalls.optJSONObject(i)?.let { o -> calls += CallRow(o.optString("id"), o.optString("name"), o.optString("time"), o.optBoolean("outgoing"), o.optBoolean("video"), o.optBoolean("missed")) }
        } catch (ex: Exception) { notice = "Sync: ${ex.message}" }
    }

    suspend fun openChat(chatId: String) {
        // Navigation happens before the fetch, so the page switches even if loading fails. In
        // preview the existing messages are kept as they are.
        activeChat = chatId; page = "conversation"; search = ""; if (preview) return
        try {
            val items = authorised { api.getMessages(it, chatId) }.optJSONArray("messages") ?: JSONArray()
            // Only this chat's messages are replaced, and cached messages for other chats stay.
            messages.removeAll { it.chatId == chatId }
            for (i in 0 until items.length()) items.optJSONObject(i)?.let { o -> messages += ChatMessage(o.optString("id"), chatId, o.optString("text"), o.optString("time"), o.optBoolean("mine"), o.optString("type", "text"), o.optString("mediaUri"), o.optBoolean("seen")) }
        } catch (ex: Exception) { notice = "Messages: ${ex.message}" }
    }

    suspend fun send(chatId: String, text: String) {
        if (text.isBlank()) return
        // Preview only edits memory: the message is appended and the chat moves to index 0 with
        // "You: " plus the text and its unread count reset to 0. A chat id not in the list adds
        // just the message.
        if (preview) { messages += ChatMessage(UUID.randomUUID().toString(), chatId, text.trim(), "Now", true); val i = chats.indexOfFirst { it.id == chatId }; if (i >= 0) chats.add(0, chats.removeAt(i).copy(lastMessage = "You: ${text.trim()}", time = "Now", unread = 0)); return }
        // Each call sends a fresh UUID. openChat catches its own errors, so error here comes from
        // the send request.
        try { authorised { api.send(it, chatId, text.trim(), UUID.randomUUID().toString()) }; openChat(chatId); refresh() } catch (ex: Exception) { error = "Send failed: ${ex.message}" }
    }

    suspend fun createChat(peer: String) {
        if (preview) { notice = tr(language, "demoOnly"); return }
        // getString throws when the reply lacks "conversationId", and that lands in error after
        // the list refresh has already run.
        try { val result = authorised { api.createDirect(it, peer) }; refresh(); openChat(result.getString("conversationId")) } catch (ex: Exception) { error = ex.message ?: "Cannot create conversation" }
    }

    suspend fun publishStory(text: String) {
        // Tab 1 is where both status and channel actions land.
        if (preview) { statuses.add(0, StatusRow(UUID.randomUUID().toString(), "My status", "Just now")); page = "home"; tab = 1; return }
        try { authorised { api.postStory(it, text) }; refresh(); page = "home"; tab = 1 } catch (ex: Exception) { error = ex.message ?: "Could not publish status" }
    }

    suspend fun createChannel(name: String, description: String) {
        if (preview) { channels.add(0, ChannelRow(UUID.randomUUID().toString(), name, description, "0")); page = "home"; tab = 1; return }
        try { authorised { api.createChannel(it, name, description) }; refresh(); page = "home"; tab = 1 } catch (ex: Exception) { error = ex.message ?: "Could not create channel" }
    }

    /**
     * Any previous socket is closed with the normal code 1000 before a new one opens, so at most
     * one socket is held.
     */
    fun connectRealtime() {
        if (token.isEmpty() || preview) return
        socket?.close(1000, "reconnect")
        try { socket = api.openSocket(token, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not valid JSON are dropped.
                val event = runCatching { JSONObject(text) }.getOrNull() ?: return
                // Listener callbacks run off the main thread, so state is changed only after
                // posting to the main looper. Types other than the four listed are ignored.
                if (event.optString("type") in listOf("message", "conversation", "story", "channel")) Handler(Looper.getMainLooper()).post {
                    CoroutineScope(Dispatchers.Main).launch { refresh(); if (page == "conversation" && activeChat.isNotBlank()) openChat(activeChat) }
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Only reports the loss and does not reconnect, so the lists stay current only
                // through later refresh calls.
                Handler(Looper.getMainLooper()).post { notice = "Live connection lost; sync will retry." }
            }
        }) } catch (ex: Exception) { notice = "Realtime: ${ex.message}" }
    }
}

/** True when the signed-in user's record, as the auth reply gives it, has the "admin" role. */
fun isAdministrator(user: JSONObject?) = user?.optString("role") == "admin"
