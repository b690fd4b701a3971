package ru.melvelix.app.chat

object ChatConfig {
    /**
     * The HTTP and WebSocket endpoints share one host; both are settable, as Api.base is.
     */
    var HTTP_BASE = "https://chat.example"
    var WS_URL = "wss://chat.example/ws"
}
