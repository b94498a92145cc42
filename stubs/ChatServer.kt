/*
 * Stand-in for the app's chat server, which can't be had here: a small in-memory replacement of its
 * HTTPS JSON API and its WebSocket, written from JalreNoApi and JalreNoStore's parsing, for running
 * and testing the app on this machine. OkHttp's MockWebServer does the HTTP, TLS and WebSocket work;
 * the accounts, tokens, chats, stories, channels and calls are worked out here.
 * Settings: port (0 picks a free one), tokenSeconds (access token lifetime) and admins (the phones
 * whose user record has the "admin" role). It serves https://localhost:PORT/api/v1 with a
 * certificate it makes for localhost; trustInThisJvm() points the JVM's trust store at it.
 */
package com.jalreno.stubs

import java.io.File
import java.security.KeyStore
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class ChatServer(private val tokenSeconds: Long = 900, private val admins: Set<String> = emptySet()) : Dispatcher() {
    private class User(val phone: String, val name: String, val pin: String)
    private class Message(val id: String, val from: String, val text: String, val time: String, val seenBy: MutableSet<String> = mutableSetOf())
    private class Conversation(val id: String, val members: List<String>, val messages: MutableList<Message> = mutableListOf())
    private class Call(val id: String, val from: String, val to: String, val video: Boolean, val time: String)

    /** Thrown by a route to answer with that status and {"error": message}. */
    private class Refusal(val status: Int, message: String) : Exception(message)

    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, Pair<String, Long>>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val conversations = mutableListOf<Conversation>()
    private val stories = mutableListOf<JSONObject>()
    private val channels = mutableListOf<JSONObject>()
    private val calls = mutableListOf<Call>()
    private val sockets = mutableMapOf<String, MutableList<WebSocket>>()
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer()

    /** Starts serving and gives the API address, https://localhost:PORT/api/v1. */
    fun start(port: Int = 0): String {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.start(port)
        return "https://localhost:${server.port}/api/v1"
    }

    fun stop() = server.shutdown()

    /** Writes this server's certificate into a trust store and makes it the JVM's trust store. */
    fun trustInThisJvm() {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("jalreno-stub", certificate.certificate) }
        val file = File.createTempFile("jalreno-stub-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        val path = request.path.orEmpty().substringBefore('?').removePrefix("/api/v1")
        if (request.getHeader("Upgrade").equals("websocket", true)) socket(caller(request))
        else {
            val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
            reply(200, route(request.method.orEmpty(), path, body, request))
        }
    } catch (refusal: Refusal) {
        reply(refusal.status, JSONObject().put("error", refusal.message))
    } catch (ex: Exception) {
        reply(400, JSONObject().put("error", "Bad request: ${ex.message}"))
    }

    private fun route(method: String, path: String, body: JSONObject, request: RecordedRequest): JSONObject {
        val segments = path.trim('/').split('/')
        when ("$method $path") {
            "POST /auth/register" -> {
                val phone = body.getString("phone").trim()
                if (users.containsKey(phone)) throw Refusal(409, "This phone number is already registered.")
                if (!body.getString("pin").matches(Regex("[0-9]{4,8}"))) throw Refusal(400, "PIN must contain 4–8 digits")
                users[phone] = User(phone, body.getString("name").trim(), body.getString("pin"))
                return session(phone)
            }
            "POST /auth/login" -> {
                val user = users[body.getString("phone").trim()]
                if (user == null || user.pin != body.getString("pin")) throw Refusal(401, "Wrong phone number or PIN.")
                return session(user.phone)
            }
            "POST /auth/refresh" -> {
                val phone = refreshTokens.remove(body.getString("refreshToken")) ?: throw Refusal(401, "Sign in again.")
                return session(phone)
            }
        }
        val me = caller(request)
        return when {
            method == "GET" && path == "/conversations" -> JSONObject().put("conversations", JSONArray(conversations.filter { me in it.members }.map { chatJson(it, me) }))
            method == "POST" && path == "/conversations/direct" -> {
                val peer = users[body.getString("phone").trim()] ?: throw Refusal(404, "No account has this phone number.")
                if (peer.phone == me) throw Refusal(400, "You can't open a chat with yourself.")
                val chat = conversations.firstOrNull { it.members.toSet() == setOf(me, peer.phone) }
                    ?: Conversation(UUID.randomUUID().toString(), listOf(me, peer.phone)).also { conversations.add(0, it); notify(listOf(peer.phone), "conversation") }
                JSONObject().put("conversationId", chat.id)
            }
            segments.size == 3 && segments[0] == "conversations" && segments[2] == "messages" -> {
                val chat = conversations.firstOrNull { it.id == segments[1] && me in it.members } ?: throw Refusal(404, "No such conversation.")
                if (method == "POST") {
                    val text = body.getString("text").trim()
                    if (text.isEmpty()) throw Refusal(400, "Message text is empty.")
                    chat.messages += Message(UUID.randomUUID().toString(), me, text, now(), mutableSetOf(me))
                    conversations.remove(chat); conversations.add(0, chat)
                    notify(chat.members - me, "message")
                    JSONObject().put("id", chat.messages.last().id)
                } else {
                    chat.messages.forEach { it.seenBy += me }
                    JSONObject().put("messages", JSONArray(chat.messages.map { m ->
                        JSONObject().put("id", m.id).put("text", m.text).put("time", m.time).put("mine", m.from == me)
                            .put("type", "text").put("mediaUri", "").put("seen", m.from == me && (m.seenBy - me).isNotEmpty())
                    }))
                }
            }
            path == "/stories" && method == "POST" -> {
                stories.add(0, JSONObject().put("id", UUID.randomUUID().toString()).put("authorName", users.getValue(me).name).put("time", now()).put("text", body.getString("text")))
                notify(users.keys - me, "story")
                JSONObject().put("id", stories.first().getString("id"))
            }
            path == "/stories" -> JSONObject().put("stories", JSONArray(stories))
            path == "/channels" && method == "POST" -> {
                val name = body.getString("name").trim()
                if (name.isEmpty()) throw Refusal(400, "A channel needs a name.")
                channels.add(0, JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("description", body.optString("description")).put("followers", "0"))
                notify(users.keys - me, "channel")
                JSONObject().put("id", channels.first().getString("id"))
            }
            path == "/channels" -> JSONObject().put("channels", JSONArray(channels))
            path == "/calls" && method == "POST" -> {
                val peer = users[body.getString("peerId")] ?: throw Refusal(404, "No account has this phone number.")
                calls.add(0, Call(UUID.randomUUID().toString(), me, peer.phone, body.optBoolean("video"), now()))
                JSONObject().put("id", calls.first().id)
            }
            // Nothing connects a call here, so every incoming call stays missed.
            path == "/calls" -> JSONObject().put("calls", JSONArray(calls.filter { me == it.from || me == it.to }.map { call ->
                JSONObject().put("id", call.id).put("name", users.getValue(if (call.from == me) call.to else call.from).name).put("time", call.time)
                    .put("outgoing", call.from == me).put("video", call.video).put("missed", call.from != me)
            }))
            else -> throw Refusal(404, "No route for $method $path")
        }
    }

    private fun chatJson(chat: Conversation, me: String): JSONObject {
        val peer = users.getValue(chat.members.first { it != me })
        val last = chat.messages.lastOrNull()
        return JSONObject().put("id", chat.id).put("title", peer.name).put("lastMessage", last?.text.orEmpty()).put("time", last?.time.orEmpty())
            .put("unread", chat.messages.count { me !in it.seenBy }).put("group", false)
    }

    private fun session(phone: String): JSONObject {
        val token = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        tokens[token] = phone to System.currentTimeMillis() + tokenSeconds * 1000
        refreshTokens[refresh] = phone
        val user = users.getValue(phone)
        return JSONObject().put("token", token).put("refreshToken", refresh)
            .put("user", JSONObject().put("phone", phone).put("name", user.name).put("role", if (phone in admins) "admin" else "user"))
    }

    /** The signed-in phone of a request's bearer token; a missing, unknown or expired token is 401. */
    private fun caller(request: RecordedRequest): String {
        val (phone, expires) = tokens[request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")] ?: throw Refusal(401, "Not signed in.")
        if (System.currentTimeMillis() > expires) throw Refusal(401, "Session expired.")
        return phone
    }

    private fun socket(phone: String) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@ChatServer) { sockets.getOrPut(phone) { mutableListOf() } += webSocket }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { forget(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
    })

    private fun forget(webSocket: WebSocket) = synchronized(this) { sockets.values.forEach { it.remove(webSocket) } }

    private fun notify(phones: Collection<String>, type: String) = phones.forEach { phone -> sockets[phone]?.forEach { it.send(JSONObject().put("type", type).toString()) } }

    private fun now() = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))

    private fun reply(status: Int, json: JSONObject) = MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(json.toString())
}
