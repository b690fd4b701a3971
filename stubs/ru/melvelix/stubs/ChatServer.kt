/*
 * Stand-in: the chat server (ChatConfig.HTTP_BASE and WS_URL), which can't be had here. A MockWebServer on 127.0.0.1:
 * session.php trades the site token of the app server (AppServer, asked for the token's profile as the catalog asks
 * it) for a chat token; /ws upgrades to a WebSocket that says hello and answers every request the app sends, with
 * the events the other connected users get. Rooms, direct messages, pins, reactions, blocks, bans, read marks, reports
 * and who may write to whom live in memory. The file host (upload.php multipart, file.php) keeps files in memory too.
 */
package ru.melvelix.stubs

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import ru.melvelix.app.data.Api

object ChatServer : Dispatcher() {
    class User(val id: Int) {
        var nick = ""
        var role = "user"
        var rulesAccepted = false
        var bannedUntil: String? = null
        var dmPolicy = "all"
        val blocked = mutableSetOf<Int>()
    }

    private class StoredFile(val name: String, val mime: String, val bytes: ByteArray)

    private class Msg(val id: Long, val room: String?, val from: Int, val to: Int?, val nick: String, val kind: String,
                      val text: String, val payload: JsonElement?, val clientId: String?, val ts: Double) {
        var hidden = false
        var delivered = false
        var read = false
        val reactions = LinkedHashMap<String, MutableList<Int>>()
    }

    /** The rooms, by id, with their titles. */
    val rooms = linkedMapOf("general" to "Общий чат", "finds" to "Находки")
    private val users = ConcurrentHashMap<Int, User>()
    private val jwts = ConcurrentHashMap<String, Int>()
    private val sockets = ConcurrentHashMap<WebSocket, Int>()
    private val members = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    private val msgs = ArrayList<Msg>()
    private val pins = HashMap<String, Long>()
    private val lastRead = HashMap<Pair<Int, String>, Long>()
    /** Reports as (reporter, what, reason), what being "message:<id>" or "user:<id>". */
    val reports = ArrayList<Triple<Int, String, String>>()
    private val files = ConcurrentHashMap<String, StoredFile>()
    /** While true the file host answers 503, as a host that is down does. */
    @Volatile var filesDown = false
    private val http = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    /** Starts the server; returns its HTTP base and WebSocket address. */
    fun start(): Pair<String, String> {
        val server = MockWebServer()
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}" to "ws://127.0.0.1:${server.port}/ws"
    }

    /** The chat user of an account of the app server (its role, rules and ban are the server's own to set). */
    fun user(id: Int): User = users.getOrPut(id) { User(id) }

    /** The user a chat token was given to, for the servers that take it (the route server's stand-in). */
    fun userOf(jwt: String): Int? = jwts[jwt]

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return reply(400, fail("bad"))
        return when (url.encodedPath) {
            "/api/session.php" -> session(runCatching { json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrNull())
            "/ws" -> {
                val uid = jwts[url.queryParameter("token")] ?: return reply(401, fail("bad token"))
                MockResponse().withWebSocketUpgrade(Link(uid))
            }
            "/api/upload.php", "/api/file.php" -> {
                if (jwts[request.getHeader("Authorization")?.removePrefix("Bearer ")] == null) return reply(401, fail("нужен вход"))
                if (filesDown) return reply(503, fail("файловый сервер недоступен"))
                if (url.encodedPath == "/api/file.php") {
                    val f = files[url.queryParameter("id")] ?: return reply(404, fail("файл недоступен"))
                    MockResponse().setHeader("Content-Type", f.mime).setBody(okio.Buffer().write(f.bytes))
                } else upload(request)
            }
            else -> reply(404, fail("Нет такого адреса"))
        }
    }

    /** The part "file" of a multipart upload, kept under a new id; an image gets its size. */
    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return reply(400, fail("нужен multipart"))
        okhttp3.MultipartReader(request.body, boundary).use { parts ->
            while (true) {
                val part = parts.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"file\"")) continue
                val name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "file"
                val mime = part.headers["Content-Type"] ?: "application/octet-stream"
                val bytes = part.body.readByteArray()
                if (bytes.size > 15 * 1024 * 1024) return reply(413, fail("файл больше 15 МБ"))
                val id = UUID.randomUUID().toString().replace("-", "")
                files[id] = StoredFile(name, mime, bytes)
                val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                if (mime.startsWith("image/")) android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                return reply(200, buildJsonObject {
                    put("ok", true)
                    putJsonObject("file") {
                        put("id", id); put("name", name); put("mime", mime); put("size", bytes.size)
                        put("image", mime.startsWith("image/")); put("w", bounds.outWidth.coerceAtLeast(0)); put("h", bounds.outHeight.coerceAtLeast(0))
                    }
                })
            }
        }
        return reply(400, fail("нет файла"))
    }

    private fun session(args: JsonObject?): MockResponse {
        val token = (args?.get("token") as? JsonPrimitive)?.contentOrNull
        val profile = token?.let { t ->
            runCatching {
                http.newCall(Request.Builder().url(Api.base).header("Authorization", "Bearer $t").build()).execute()
                    .use { if (it.isSuccessful) json.parseToJsonElement(it.body!!.string()).jsonObject else null }
            }.getOrNull()
        } ?: return reply(401, fail("сессия недействительна, войдите заново"))
        val u = user(profile.int("id")).apply { nick = profile.str("nickname") ?: "" }
        u.bannedUntil?.let {
            return reply(403, buildJsonObject { put("error", "Доступ к чату ограничен"); put("banned_until", it); put("reason", "нарушение правил чата") })
        }
        val jwt = UUID.randomUUID().toString()
        jwts[jwt] = u.id
        return reply(200, buildJsonObject {
            put("ok", true); put("jwt", jwt); put("exp", System.currentTimeMillis() / 1000 + 3600)
            put("me", me(u, true))
        })
    }

    private fun me(u: User, withRules: Boolean) = buildJsonObject {
        put("id", u.id); put("nick", u.nick); put("role", u.role); put("dm_policy", u.dmPolicy)
        if (withRules) put("rules_accepted", u.rulesAccepted)
    }

    /** One user's socket: hello on open, then each frame is a request answered by its rid. */
    private class Link(val uid: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            val u = users[uid]!!
            sockets[webSocket] = uid
            members[webSocket] = mutableSetOf()
            webSocket.send(buildJsonObject { put("type", "hello"); put("me", me(u, false)); put("rules_accepted", u.rulesAccepted) }.toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val req = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            val answer = synchronized(ChatServer) {
                try {
                    handle(webSocket, users[uid]!!, req)
                } catch (e: Refused) {
                    buildJsonObject { put("ok", false); put("code", e.code); put("error", e.message) }
                }
            }
            webSocket.send(JsonObject(answer + mapOf("rid" to req["rid"]!!, "ok" to (answer["ok"] ?: JsonPrimitive(true)))).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = gone(webSocket)

        private fun gone(ws: WebSocket) {
            synchronized(ChatServer) {
                sockets.remove(ws)
                members.remove(ws)?.forEach { presence(it) }
            }
        }
    }

    private class Refused(val code: String, message: String) : Exception(message)

    private fun handle(ws: WebSocket, me: User, r: JsonObject): JsonObject {
        fun msg(id: Long) = msgs.firstOrNull { it.id == id && (it.room != null || it.from == me.id || it.to == me.id) }
            ?: throw Refused("not_found", "Сообщение не найдено")
        fun moderator() { if (me.role != "moderator" && me.role != "admin") throw Refused("forbidden", "Только для модераторов") }
        return when (r.str("type")) {
            "rules.accept" -> { me.rulesAccepted = true; ok() }
            "send" -> {
                val room = r.str("room")
                val to = r.intOrNull("to")
                if (room == null && (to == null || users[to] == null)) throw Refused("not_found", "Нет такого собеседника")
                if (to != null && me.id in users[to]!!.blocked) throw Refused("blocked", "Пользователь ограничил личные сообщения")
                if (to != null && users[to]!!.dmPolicy == "none") throw Refused("dm_denied", "Пользователь не принимает личные сообщения")
                val m = Msg((msgs.maxOfOrNull { it.id } ?: 0) + 1, room, me.id, to, me.nick, r.str("kind") ?: "text",
                    r.str("text") ?: "", r["payload"], r.str("client_id"), System.currentTimeMillis() / 1000.0)
                msgs.add(m)
                if (room != null) {
                    for ((s, id) in sockets) if (s != ws) s.send(
                        if (room in members[s].orEmpty()) event("message") { put("message", json(m, id)) }
                        else event("room_bump") { put("room", room) })
                } else {
                    val online = socketsOf(to!!)
                    online.forEach { it.send(event("message") { put("message", json(m, to)) }) }
                    if (online.isNotEmpty()) {
                        m.delivered = true
                        socketsOf(me.id).filter { it != ws }.forEach { it.send(event("message") { put("message", json(m, me.id)) }) }
                        socketsOf(me.id).forEach { it.send(event("delivered") { put("with", to); putJsonArray("ids") { add(JsonPrimitive(m.id)) } }) }
                    }
                }
                buildJsonObject { put("message", json(m, me.id)) }
            }
            "room.join", "room.history" -> {
                val room = r.str("room") ?: throw Refused("not_found", "Нет такой комнаты")
                if (room !in rooms) throw Refused("not_found", "Нет такой комнаты")
                val page = page(r, me.id) { it.room == room }
                if (r.str("type") == "room.join") {
                    members[ws]?.add(room)
                    presence(room)
                }
                buildJsonObject {
                    put("messages", page)
                    put("online", members.values.count { room in it })
                    put("pinned", pins[roomKey(room)]?.let { id -> msgs.firstOrNull { it.id == id }?.let { json(it, me.id) } } ?: JsonNull)
                }
            }
            "room.leave" -> { r.str("room")?.let { members[ws]?.remove(it); presence(it) }; ok() }
            "dm.history" -> {
                val peer = users[r.int("with")] ?: throw Refused("not_found", "Нет такого собеседника")
                buildJsonObject {
                    put("messages", page(r, me.id) { it.room == null && dmPair(it, me.id, peer.id) })
                    put("nick", peer.nick); put("online", socketsOf(peer.id).isNotEmpty())
                    put("pinned", pins[dmPin(me.id, peer.id)]?.let { id -> msgs.firstOrNull { it.id == id }?.let { json(it, me.id) } } ?: JsonNull)
                }
            }
            "read" -> {
                val last = r.long("last_id")
                val room = r.str("room")
                if (room != null) lastRead[me.id to roomKey(room)] = last
                else {
                    val peer = r.int("with")
                    lastRead[me.id to "dm:$peer"] = last
                    msgs.filter { it.room == null && it.from == peer && it.to == me.id && it.id <= last }.forEach { it.read = true; it.delivered = true }
                    socketsOf(peer).forEach { it.send(event("read") { put("with", me.id); put("last_id", last) }) }
                }
                buildJsonObject { put("unread", chats(me).second) }
            }
            "chats.list" -> {
                val (list, unread) = chats(me)
                JsonObject(list + ("unread" to JsonPrimitive(unread)))
            }
            "pin" -> {
                val m = msg(r.long("message_id"))
                if (m.room != null) moderator()
                val key = m.room?.let { roomKey(it) } ?: dmPin(m.from, m.to!!)
                if (r.bool("on") == true) pins[key] = m.id else pins.remove(key)
                for ((s, id) in sockets) if (m.room != null || id == m.from || id == m.to) s.send(event("pinned") {
                    m.room?.let { put("room", it) } ?: put("with", if (id == m.from) m.to else m.from)
                    put("message", if (r.bool("on") == true) json(m, id) else JsonNull)
                })
                buildJsonObject { put("message", if (r.bool("on") == true) json(m, me.id) else JsonNull) }
            }
            "react" -> {
                val m = msg(r.long("message_id"))
                val who = m.reactions.getOrPut(r.str("emoji") ?: "👍") { mutableListOf() }
                if (!who.remove(me.id)) who.add(me.id)
                m.reactions.values.removeAll { it.isEmpty() }
                broadcast(m, ws) { put("type", "reactions"); put("id", m.id); put("reactions", reactions(m)) }
                buildJsonObject { put("reactions", reactions(m)) }
            }
            "delete" -> {
                val m = msg(r.long("message_id"))
                if (m.from != me.id && m.room != null) moderator()
                msgs.remove(m)
                pins.values.remove(m.id)
                broadcast(m, null) { put("type", "deleted"); putJsonArray("ids") { add(JsonPrimitive(m.id)) } }
                ok()
            }
            "mod.hide" -> {
                moderator()
                val m = msg(r.long("message_id")).apply { hidden = true }
                broadcast(m, null) { put("type", "hidden"); put("id", m.id) }
                ok()
            }
            "report" -> {
                val what = r.longOrNull("message_id")?.let { "message:${msg(it).id}" } ?: "user:${r.int("user_id")}"
                reports.add(Triple(me.id, what, r.str("reason") ?: ""))
                ok()
            }
            "block" -> {
                if (r.bool("on") == true) me.blocked.add(r.int("user_id")) else me.blocked.remove(r.int("user_id"))
                ok()
            }
            "user.get" -> {
                val u = users[r.int("id")] ?: throw Refused("not_found", "Нет такого участника")
                buildJsonObject {
                    putJsonObject("user") {
                        put("nick", u.nick); put("online", socketsOf(u.id).isNotEmpty())
                        put("dm_denied", if (me.id in u.blocked) "пользователь ограничил сообщения"
                            else if (u.dmPolicy == "none") "пользователь не принимает сообщения" else null)
                        put("blocked", u.id in me.blocked)
                    }
                }
            }
            "mod.ban" -> {
                moderator()
                val u = users[r.int("user_id")] ?: throw Refused("not_found", "Нет такого участника")
                u.bannedUntil = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ROOT)
                    .format(java.util.Date(System.currentTimeMillis() + r.long("hours") * 3_600_000))
                socketsOf(u.id).forEach { it.send(event("banned") { put("until", u.bannedUntil); put("reason", r.str("reason")) }) }
                ok()
            }
            "settings" -> {
                r.str("dm_policy")?.let { if (it !in setOf("all", "none")) throw Refused("bad", "Нет такой настройки"); me.dmPolicy = it }
                // The user's links hear their profile anew, as on connecting.
                socketsOf(me.id).forEach { it.send(event("hello") { put("me", ChatServer.me(me, false)); put("rules_accepted", me.rulesAccepted) }) }
                buildJsonObject { put("me", ChatServer.me(me, true)) }
            }
            "mod.reports" -> {
                moderator()
                buildJsonObject {
                    putJsonArray("reports") {
                        reports.filter { it.second.startsWith("message:") }.groupBy { it.second }.forEach { (what, of) ->
                            val m = msgs.firstOrNull { "message:${it.id}" == what && !it.hidden } ?: return@forEach
                            add(buildJsonObject {
                                put("message", json(m, me.id)); put("reason", of.last().third); put("count", of.size)
                            })
                        }
                    }
                }
            }
            else -> throw Refused("unknown", "Неизвестный запрос")
        }
    }

    /** The home list: each room and each user with whom there are messages, their last message and unread count. */
    private fun chats(me: User): Pair<Map<String, JsonElement>, Int> {
        var total = 0
        fun row(key: String, id: Any, title: String?, of: List<Msg>) = buildJsonObject {
            val last = of.lastOrNull()
            val unread = of.count { it.from != me.id && it.id > (lastRead[me.id to key] ?: 0) }
            total += unread
            if (id is Int) put("id", id) else put("id", id.toString())
            put("nick", title ?: last?.nick ?: "")
            put("sender", last?.nick); put("ts", last?.ts ?: 0.0); put("mine", last?.from == me.id)
            put("preview", last?.let { if (it.hidden) "скрыто модератором" else it.text.ifBlank { it.kind } } ?: "")
            put("unread", unread)
        }
        val roomRows = buildJsonArray { rooms.forEach { (id, title) -> add(row(roomKey(id), id, title, msgs.filter { it.room == id })) } }
        val peers = msgs.filter { it.room == null && (it.from == me.id || it.to == me.id) }
            .sortedByDescending { it.id }.map { if (it.from == me.id) it.to!! else it.from }.distinct()
        val dmRows = buildJsonArray {
            peers.forEach { p -> add(row("dm:$p", p, users[p]?.nick, msgs.filter { it.room == null && dmPair(it, me.id, p) })) }
        }
        return mapOf("rooms" to roomRows, "dms" to dmRows) to total
    }

    /** A page of 50 messages before the request's "before" id, written from [viewer]'s side. */
    private fun page(r: JsonObject, viewer: Int, of: (Msg) -> Boolean): JsonElement {
        val before = r.longOrNull("before") ?: Long.MAX_VALUE
        return buildJsonArray { msgs.filter { of(it) && it.id < before }.takeLast(50).forEach { add(json(it, viewer)) } }
    }

    private fun json(m: Msg, viewer: Int) = buildJsonObject {
        put("id", m.id); put("room", m.room)
        put("dm_with", if (m.room != null) null else if (viewer == m.from) m.to else m.from)
        put("sender_id", m.from); put("nick", m.nick); put("kind", m.kind)
        put("text", if (m.hidden) "" else m.text)
        put("payload", if (m.hidden) JsonNull else m.payload ?: JsonNull)
        put("hidden", m.hidden); put("client_id", m.clientId); put("ts", m.ts)
        put("delivered", m.delivered); put("read", m.read); put("reactions", reactions(m))
    }

    private fun reactions(m: Msg) = buildJsonObject {
        m.reactions.forEach { (e, who) -> put(e, buildJsonArray { who.forEach { add(JsonPrimitive(it)) } }) }
    }

    private fun presence(room: String) {
        val online = members.values.count { room in it }
        for ((s, set) in members) if (room in set) s.send(event("presence") { put("room", room); put("online", online) })
    }

    /** Sends an event about [m] to everyone who sees its conversation, but [except]. */
    private fun broadcast(m: Msg, except: WebSocket?, body: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) {
        val text = buildJsonObject(body).toString()
        for ((s, id) in sockets) if (s != except && (m.room != null || id == m.from || id == m.to)) s.send(text)
    }

    private fun event(type: String, body: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        buildJsonObject { put("type", type); body() }.toString()

    private fun socketsOf(uid: Int) = sockets.filterValues { it == uid }.keys
    private fun dmPair(m: Msg, a: Int, b: Int) = (m.from == a && m.to == b) || (m.from == b && m.to == a)
    private fun dmPin(a: Int, b: Int) = "dm:${minOf(a, b)}-${maxOf(a, b)}"
    private fun roomKey(room: String) = "room:$room"
    private fun ok() = JsonObject(emptyMap())
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull ?: 0
    private fun JsonObject.intOrNull(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.longOrNull ?: 0L
    private fun JsonObject.longOrNull(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    private fun fail(error: String) = buildJsonObject { put("ok", false); put("error", error) }
    private fun reply(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}
