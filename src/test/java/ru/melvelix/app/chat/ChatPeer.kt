/*
 * Acts as a second chat user over its own OkHttp client. The constructor registers a fresh
 * account, trades its token for a chat JWT, opens a WebSocket with this object as listener, waits
 * for the server's hello and accepts the rules, so the peer can be used as soon as it is built.
 * Requests go out through ask, each tagged with a rising rid. onMessage hands a frame with a rid
 * to the matching future in replies and queues a frame without one in events, which await reads.
 * join, say, write and share are ask calls with fixed fields, and upload posts over HTTP with the
 * same JWT.
 */
package ru.melvelix.app.chat

import androidx.test.espresso.Espresso
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.melvelix.app.data.Api

/** The other user: a fresh account of the app server on a plain client of the chat server, as another phone would be. */
class ChatPeer(nick: String) : WebSocketListener() {
    val id: Int
    /**
     * Futures keyed by rid; either ask or onMessage may create an entry first, so a reply that
     * beats its caller is still kept.
     */
    private val replies = ConcurrentHashMap<Int, CompletableFuture<JsonObject>>()
    /**
     * Frames without a rid, in arrival order; await takes them off one by one and drops the ones
     * it passes over.
     */
    private val events = LinkedBlockingQueue<JsonObject>()
    private val ws: WebSocket
    private val jwt: String?
    private val http = OkHttpClient()
    /**
     * Last rid handed out; it is only changed under the lock in ask.
     */
    private var rid = 0

    init {
        // The app's own token is kept and put back after register, so registering the peer leaves
        // the app user's token in Api.token.
        val saved = Api.token
        // nanoTime makes the address differ on each run, so every peer is a new account.
        val acc = runBlocking { Api.register("p${System.nanoTime()}@test.example", "secret1", nick) }
        Api.token = saved
        id = acc.user_id!!
        // The account token is exchanged for the chat JWT; str reads the "jwt" field of the reply.
        jwt = http.newCall(Request.Builder().url("${ChatConfig.HTTP_BASE}/api/session.php")
            .post("""{"token":"${acc.token}"}""".toRequestBody("application/json".toMediaType())).build()).execute()
            .use { Json.parseToJsonElement(it.body!!.string()).jsonObject.str("jwt") }
        // The JWT must be known before this line, since it goes in the socket URL.
        ws = http.newWebSocket(Request.Builder().url("${ChatConfig.WS_URL}?token=$jwt").build(), this)
        // The hello must come first, and rules.accept then clears the peer to send; both block the
        // constructor.
        await("hello")
        ask("rules.accept")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val o = Json.parseToJsonElement(text).jsonObject
        // A frame with a rid completes that request's future, whether or not ask has created it
        // yet; any other frame is queued as an event.
        o.str("rid")?.let { replies.getOrPut(it.toInt()) { CompletableFuture() }.complete(o) } ?: events.add(o)
    }

    /** Sends a request and returns its reply. */
    fun ask(type: String, body: JsonObjectBuilder.() -> Unit = {}): JsonObject {
        // Taken under the lock so callers on different threads never share a rid; the first
        // request gets 1.
        val r = synchronized(this) { ++rid }
        ws.send(buildJsonObject { put("rid", r); put("type", type); body() }.toString())
        // Blocks up to 10 seconds for the reply and throws on timeout.
        return replies.getOrPut(r) { CompletableFuture() }.get(10, TimeUnit.SECONDS)
    }

    /** Waits for the next event of [type] that [match]es, passing over the others; the app's main thread runs meanwhile. */
    fun await(type: String, match: (JsonObject) -> Boolean = { true }): JsonObject {
        // The deadline is 15 seconds from the call.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            // Lets the app under test run its queued work while this thread waits.
            Espresso.onIdle()
            // A 50 ms poll keeps the loop coming back to onIdle and to the deadline check.
            val e = events.poll(50, TimeUnit.MILLISECONDS) ?: continue
            if (e.str("type") == type && match(e)) return e
        }
        // Reached only when no matching event came before the deadline.
        throw AssertionError("no $type event")
    }

    /**
     * say sends to a room by name, while write sends to a user id through "to".
     */
    fun join(room: String) = ask("room.join") { put("room", room) }
    fun say(room: String, text: String) = ask("send") { put("room", room); put("kind", "text"); put("text", text) }
    fun write(to: Int, text: String) = ask("send") { put("to", to); put("kind", "text"); put("text", text) }
    /**
     * Code 1000 is a normal close.
     */
    fun close() = ws.close(1000, "bye")

    /** Puts a file on the chat's file host, as the app's upload does; returns the host's "file". */
    fun upload(name: String, mime: String, bytes: ByteArray): JsonObject = http.newCall(Request.Builder()
        .url("${ChatConfig.HTTP_BASE}/api/upload.php").header("Authorization", "Bearer $jwt")
        .post(MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType())).build())
        .build()).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject.obj("file")!! }

    /** Sends [to] a message of [kind] carrying [payload]. */
    fun share(to: Int, kind: String, payload: JsonObject, text: String = "") =
        ask("send") { put("to", to); put("kind", kind); put("text", text); put("payload", payload) }
}
