/*
 * Connection states of the chat client, set by ChatClient's loop and socket callbacks.
 */
package ru.melvelix.app.chat

enum class ChatStatus { OFFLINE, CONNECTING, ONLINE, NEED_LOGIN, BANNED }
