/*
 * Sends a report for a message with the typed reason, then passes a success text or the error
 * message to onDone.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun submitReport(message: ChatMessage, reason: MutableState<String>, onDone: (String) -> Unit) {
    try {
        val clean = reason.value
        // A blank reason is replaced by a fixed default text.
        ChatClient.request("report", buildJsonObject { put("message_id", message.id); put("reason", clean.ifBlank { "нарушение правил" }) })
        onDone("Жалоба отправлена модераторам")
    } catch (e: ChatError) {
        onDone(e.message ?: "ошибка")
    }
}
