package ru.melvelix.app.chat

object ChatConfig {
    /**
     * The HTTP and WebSocket endpoints share one host.
     */
    const val HTTP_BASE = "https://chat.example"
    const val WS_URL = "wss://chat.example/ws"
}
