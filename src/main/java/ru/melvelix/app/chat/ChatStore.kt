package ru.melvelix.app.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Общее состояние чата: все диалоги (комнаты и ЛС) и их кэш.
 */
object ChatStore {
    /** Ключ диалога, который сейчас открыт на экране (или null). */
    @Volatile var activeKey: String? = null

    /**
     * Lookups here create entries, so callers mutate this map. Handlers run on the Main
     * dispatcher.
     */
    private val convs = HashMap<String, Conversation>()
    private var listening = false
    /**
     * SupervisorJob keeps the scope alive if one child coroutine fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * A conversation is created on first access and seeded from its cached messages.
     */
    fun conv(key: String): Conversation = convs.getOrPut(key) {
        Conversation(key).apply { ChatCache.load(key).forEach { upsert(it) } }
    }

    /** Однократно подключает поток входящих событий. */
    fun startListening() {
        // A second collector would handle every event twice.
        if (listening) return
        listening = true
        scope.launch { ChatClient.events.collect { handle(it) } }
    }

    /** Серверное сообщение: кэш, счётчик непрочитанного, новый диалог (DM). */
    fun acceptServerMessage(m: ChatMessage) {
        val me = ChatClient.me ?: return
        val key = m.convKey(me.id)
        val c = conv(key)
        c.upsert(m)
        // Messages with id 0 have no server id yet and are never cached.
        ChatCache.save(key, c.messages.filter { it.id != 0L })
        // Unread counts only incoming DMs whose conversation is not the one on screen.
        if (m.senderId != me.id && m.dmWith != null && activeKey != key) ChatClient.unreadTotal++
    }

    /** Изменить сообщение по id во всех диалогах. */
    fun updateMessage(id: Long, change: (ChatMessage) -> ChatMessage) {
        for (c in convs.values) {
            for (i in c.messages.indices) if (c.messages[i].id == id) c.messages[i] = change(c.messages[i])
            c.pinned?.let { if (it.id == id) c.pinned = change(it) }
        }
    }

    fun removeMessage(id: Long) {
        for ((key, c) in convs) {
            if (c.messages.removeAll { it.id == id }) ChatCache.save(key, c.messages.filter { it.id != 0L })
            c.pinned?.let { if (it.id == id) c.pinned = null }
        }
    }

    /** Сохранить кэш диалога вручную. */
    fun saveCache(key: String) {
        convs[key]?.let { ChatCache.save(key, it.messages.filter { m -> m.id != 0L }) }
    }

    /** Очистить все диалоги и кэш. */
    fun clearAll() {
        convs.clear()
        ChatCache.clear()
    }

    private fun handle(ev: JsonObject) {
        // Without a user this is 0, so "read" marks only messages whose senderId is 0.
        val me = ChatClient.me?.id ?: 0
        when (ev.str("type")) {
            "presence" -> ev.str("room")?.let { convs[roomKey(it)]?.online = ev.int("online") }
            "room_bump" -> {
                ChatClient.unreadTotal++
            }
            "pinned" -> {
                // "room" takes priority. Otherwise the event belongs to the DM with "with".
                val key = ev.str("room")?.let { roomKey(it) } ?: dmKey(ev.int("with"))
                conv(key).pinned = ev.obj("message")?.let { ChatMessage.parse(it) }
            }
            "delivered" -> {
                val ids = ev.arr("ids").mapNotNull { (it as? JsonPrimitive)?.longOrNull }.toSet()
                // convs[] rather than conv(): unopened DMs are not created just to store receipts.
                convs[dmKey(ev.int("with"))]?.messages?.let { list ->
                    for (i in list.indices) if (list[i].id in ids) list[i] = list[i].copy(delivered = true)
                }
            }
            "read" -> {
                val lastId = ev.long("last_id")
                convs[dmKey(ev.int("with"))]?.messages?.let { list ->
                    for (i in list.indices) {
                        val m = list[i]
                        // The range starts at 1, so unsent (id 0) messages stay unread. Only my
                        // own messages get read marks.
                        if (m.id in 1..lastId && m.senderId == me) list[i] = m.copy(delivered = true, read = true)
                    }
                }
            }
            "message" -> ev.obj("message")?.let { acceptServerMessage(ChatMessage.parse(it)) }
            "deleted" -> {
                val ids = ev.arr("ids").mapNotNull { (it as? JsonPrimitive)?.longOrNull }.toSet()
                for ((key, c) in convs) {
                    if (c.messages.removeAll { it.id in ids }) ChatCache.save(key, c.messages.filter { m -> m.id != 0L })
                    c.pinned?.let { if (it.id in ids) c.pinned = null }
                }
            }
            "reactions" -> {
                val id = ev.long("id")
                val rx = ChatMessage.parseReactions(ev["reactions"])
                updateMessage(id) { it.copy(reactions = rx) }
            }
            "hidden" -> {
                val id = ev.long("id")
                for (c in convs.values)
                    for (i in c.messages.indices) {
                        val m = c.messages[i]
                        // Text and attachment are blanked so hidden content is no longer shown.
                        if (m.id == id) c.messages[i] = m.copy(hidden = true, text = "", payload = null)
                    }
            }
        }
    }
}

/** Ключи диалогов. */
fun roomKey(room: String) = "room:$room"
fun dmKey(userId: Int) = "dm:$userId"

/** Ключ диалога, к которому относится сообщение (me — для DM чужой стороны). */
fun ChatMessage.convKey(me: Int): String =
    room?.let { roomKey(it) } ?: dmKey(dmWith ?: senderId.takeIf { it != me } ?: 0)

/**
 * Tells the server that the conversation is read up to its newest server message; the reply carries the unread total
 * that is left, which the chat's badge shows. Without a link nothing is sent.
 */
suspend fun markRead(room: String?, dmWith: Int?, conv: Conversation) {
    val last = conv.messages.lastOrNull { it.id > 0 }?.id ?: return
    try {
        val r = ChatClient.request("read", buildJsonObject {
            if (room != null) put("room", room) else put("with", dmWith ?: 0)
            put("last_id", last)
        })
        ChatClient.unreadTotal = r.int("unread")
    } catch (e: ChatError) {
    }
}
