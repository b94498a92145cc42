/*
 * Wraps a JSON-over-HTTPS backend and its WebSocket for auth, chats, stories, channels and calls.
 * Each URL is built from the base supplier at call time, so a changed server address applies to
 * the next request. Every typed method goes through request, which runs the blocking OkHttp call
 * on the IO dispatcher, adds a bearer token when one is given, and either returns the parsed JSON
 * body or throws ApiFailure with the status and server message.
 */
package com.jalreno.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class JalreNoApi(private val base: () -> String) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun endpoint(path: String): String {
        val root = base().trim().trimEnd('/')
        if (!root.startsWith("https://")) throw ApiFailure(0, "A secure HTTPS server URL is required.")
        return root + path
    }

    suspend fun request(method: String, path: String, body: JSONObject? = null, token: String? = null) = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(endpoint(path)).apply {
            if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
            // Without a body, GET sends none while other methods get an empty body, because OkHttp
            // rejects a null body for POST.
            if (body != null) method(method, body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            else method(method, if (method == "GET") null else "".toRequestBody())
        }.build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // An empty or non-JSON reply becomes an empty object, so success returns {} and a
            // failure falls back from the error field to message to the generic status text.
            val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            if (!response.isSuccessful) {
                throw ApiFailure(response.code, json.optString("error", json.optString("message", "Server error: ${response.code}")))
            }
            json
        }
    }

    suspend fun register(phone: String, pin: String, name: String) = request("POST", "/auth/register", JSONObject().put("phone", phone).put("pin", pin).put("name", name))
    suspend fun login(phone: String, pin: String) = request("POST", "/auth/login", JSONObject().put("phone", phone).put("pin", pin))
    suspend fun renew(refreshToken: String) = request("POST", "/auth/refresh", JSONObject().put("refreshToken", refreshToken))
    suspend fun chatList(token: String) = request("GET", "/conversations", token = token)
    suspend fun getMessages(token: String, id: String) = request("GET", "/conversations/$id/messages", token = token)
    suspend fun send(token: String, id: String, text: String, nonce: String) = request("POST", "/conversations/$id/messages", JSONObject().put("text", text).put("clientId", nonce), token)
    suspend fun createDirect(token: String, phone: String) = request("POST", "/conversations/direct", JSONObject().put("phone", phone), token)
    suspend fun listStories(token: String) = request("GET", "/stories", token = token)
    suspend fun listChannels(token: String) = request("GET", "/channels", token = token)
    suspend fun createChannel(token: String, name: String, description: String) = request("POST", "/channels", JSONObject().put("name", name).put("description", description), token)
    suspend fun postStory(token: String, text: String) = request("POST", "/stories", JSONObject().put("text", text), token)
    suspend fun callHistory(token: String) = request("GET", "/calls", token = token)
    suspend fun callInvite(token: String, peerId: String, video: Boolean) = request("POST", "/calls", JSONObject().put("peerId", peerId).put("video", video), token)

    /**
     * The socket URL is the base with its scheme switched to wss and no path, authenticated with
     * the same bearer header; the listener receives events on OkHttp's own threads.
     */
    fun openSocket(token: String, listener: WebSocketListener): WebSocket = client.newWebSocket(
        Request.Builder().url(endpoint("").replaceFirst("https://", "wss://")).header("Authorization", "Bearer $token").build(),
        listener,
    )
}
