package ru.melvelix.app.chat

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun leaveRoom(room: String) {
    // Every failure is discarded; the caller gets no result or error.
    runCatching { ChatClient.request("room.leave", buildJsonObject { put("room", room) }) }
}
