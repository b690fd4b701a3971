/*
 * Chooses the top-bar avatar for a conversation: rooms get an icon, a forum icon for general and a
 * place icon otherwise, while direct chats show the peer's online status.
 */
package ru.melvelix.app.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Place
import androidx.compose.runtime.Composable

@Composable
internal fun ConversationAvatar(room: String?, title: String, dmWith: Int?, conv: Conversation) {
    if (room != null) {
        TgAvatar(title, Tg.roomColorId(room), Tg.BarAvatar,
            icon = if (room == "general") Icons.Filled.Forum else Icons.Filled.Place)
    } else {
        // In a direct chat, a null peer id becomes 0.
        TgAvatar(title, dmWith ?: 0, Tg.BarAvatar,
            online = conv.peerOnline, ring = Tg.Bar)
    }
}
