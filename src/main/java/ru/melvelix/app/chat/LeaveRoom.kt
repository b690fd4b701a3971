package ru.melvelix.app.chat

private suspend fun leaveRoom() {
    // Every failure is discarded; the caller gets no result or error.
    runCatching { ChatClient.request("room.leave") }
}
