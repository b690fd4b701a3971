package ru.melvelix.app.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Элемент локальной очереди исходящих сообщений.
 */
@Serializable
data class OutboxItem(
    val clientId: String,
    val room: String? = null,
    val to: Int? = null,
    val kind: String = "text",
    val text: String = "",
    val payload: JsonObject? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val error: String? = null,
)
