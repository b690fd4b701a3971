/*
 * Submits a user report carrying the current reason text; success posts a confirmation and clears
 * the reporting flag, while a ChatError only sets its message, leaving the flag unchanged.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun reportUserRequest(
  uid: Int,
  reason: MutableState<String>,
  err: MutableState<String?>,
  reporting: MutableState<Boolean>,
) {
  try {
    ChatClient.request("report", buildJsonObject {
      put("user_id", uid)
      put("reason", reason.value)
    })
    // The error state also carries the confirmation notice
    err.value = "Жалоба отправлена модераторам"
    reporting.value = false
  } catch (e: ChatError) {
    err.value = e.message
  }
}
