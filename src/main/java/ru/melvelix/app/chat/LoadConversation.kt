package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal suspend fun loadConversation(
    status: ChatStatus, conv: Conversation, room: String?, key: String,
    dmWith: Int?, err: MutableState<String?>
) {
    if (status != ChatStatus.ONLINE) return
    conv.loading = true
    try {
        // When room is null, dmWith must be non-null.
        val msg = if (room != null) ChatClient.request("room.join", buildJsonObject { put("room", room) })
        else ChatClient.request("dm.history", buildJsonObject { put("with", dmWith!!) })
        if (room != null) conv.online = msg.int("online")
        else {
            conv.peerNick = msg.str("nick")
            conv.peerOnline = msg.bool("online") ?: false
        }
        val messages = msg.arr("messages").map { ChatMessage.parse(it.jsonObject) }
        if (messages.isNotEmpty()) {
            // Drop cached messages in the fetched range that the server no longer returns;
            // a short page means nothing older exists either.
            val fetched = messages.map { it.id }.toSet()
            val first = messages.first().id
            conv.messages.removeAll { it.id >= first && it.id !in fetched }
            if (messages.size < 50) conv.messages.removeAll { it.id < first }
        } else {
            // An empty reply means the conversation has no messages, so the whole cache is
            // dropped.
            conv.messages.clear()
        }
        messages.forEach(conv::upsert)
        conv.pinned = msg.obj("pinned")?.let(ChatMessage::parse)
        // A page of 50 or more means older messages may remain.
        conv.hasMore = messages.size >= 50
        ChatStore.saveCache(key); markRead(room, dmWith, conv)
    } catch (e: ChatError) { err.value = e.message } finally {
        // Reached however the load ends, so loading is reset on failure and when the effect is cancelled too.
        conv.loading = false
    }
}
