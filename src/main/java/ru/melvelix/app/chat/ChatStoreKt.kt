@file:JvmName("ChatStoreKt")

package ru.melvelix.app.chat

/** Ключи диалогов. */
fun roomKey(room: String) = "room:$room"
fun dmKey(userId: Int) = "dm:$userId"

/** Ключ диалога, к которому относится сообщение (me — для DM чужой стороны). */
fun ChatMessage.convKey(me: Int): String =
    room?.let { roomKey(it) } ?: dmKey(dmWith ?: senderId.takeIf { it != me } ?: 0)
