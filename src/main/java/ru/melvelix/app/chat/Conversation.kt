package ru.melvelix.app.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Один диалог (комната или ЛС).
 */
class Conversation(val key: String) {
    /**
     * Ascending by id, with unconfirmed (id 0) messages at the end.
     */
    val messages = mutableStateListOf<ChatMessage>()
    var loading by mutableStateOf(false)
    var hasMore by mutableStateOf(true)
    var peerNick: String? by mutableStateOf(null)
    var peerOnline by mutableStateOf(false)
    var online by mutableStateOf(0)
    var pinned: ChatMessage? by mutableStateOf(null)

    /** Вставка в отсортированный по id список — дедупликация по id либо clientId
     *  (для ещё не подтверждённых сообщений без id). */
    fun upsert(m: ChatMessage) {
        // Matching by clientId only against id-0 entries lets the server echo replace the pending
        // copy.
        val i = messages.indexOfFirst {
            (m.id != 0L && it.id == m.id) ||
                (m.clientId != null && it.clientId == m.clientId && it.id == 0L)
        }
        if (i >= 0) messages[i] = m
        else {
            // Example: ids [3, 8] and m.id 5 give at = 1, which keeps the order ascending.
            val at = messages.indexOfFirst { it.id == 0L || it.id > m.id }
            // Сообщения без id добавляются в конец, самые новые подтверждённые — перед ними.
            if (m.id != 0L && at >= 0) messages.add(at, m) else messages.add(m)
        }
    }
}
