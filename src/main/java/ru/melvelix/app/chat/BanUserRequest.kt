/*
 * Asks the chat server to restrict a user for 24 hours with a fixed reason, then reports the
 * outcome through the error state.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun banUserRequest(
  uid: Int,
  err: MutableState<String?>,
) {
  try {
    ChatClient.request("mod.ban", buildJsonObject {
      put("user_id", uid)
      // The fixed duration matches the notice set below.
      put("hours", 24)
      put("reason", "нарушение правил чата")
    })
    // The error state also carries the confirmation notice
    err.value = "Участник ограничен на 24 часа"
  } catch (e: ChatError) {
    err.value = e.message
  }
}
