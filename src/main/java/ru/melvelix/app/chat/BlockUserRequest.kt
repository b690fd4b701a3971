package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun blockUserRequest(
  uid: Int,
  blocked: Boolean,
  user: MutableState<JsonObject?>,
  err: MutableState<String?>,
) {
  // A ChatError from either request leaves user unchanged and puts its message in err; the reload
  // runs only if blocking succeeded.
  try {
    ChatClient.request(
      "block",
      buildJsonObject {
        put("user_id", uid)
        // Toggles the current block state
        put("on", !blocked)
      },
    )
    // Reload the user so the sheet shows the new block state
    val o = ChatClient.request("user.get", buildJsonObject { put("id", uid) })
    user.value = o.obj("user")
  } catch (e: ChatError) {
    err.value = e.message
  }
}
