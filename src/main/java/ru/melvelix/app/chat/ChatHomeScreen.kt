/*
 * Builds the chat's home list from the server's chats.list reply and keeps it current while the
 * link is online. The effect keyed on ChatClient.status loads once when the status becomes ONLINE,
 * then reloads on each event of the listed types. When the status changes, the effect is cancelled
 * and restarted, so listening stops while not online. The same status picks the top bar's subtitle
 * and the notice strip, where the sign-in and ban messages take the place of a load error. Rooms
 * come first, then direct messages, and each row opens its own screen through the callbacks.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The chat's home: the rooms and the direct messages, each with its last message and unread count, from the server's
 * chats.list; the link's state, and the sign-in and ban notices.
 */
@Composable
fun ChatHomeScreen(
    onOpenRoom: (String, String) -> Unit,
    onOpenDm: (Int) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenModeration: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenBoard: () -> Unit,
) {
    val status = ChatClient.status
    var rooms by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var dms by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var err by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(status) {
        // Outside ONLINE nothing is requested, and the rows and any earlier error stay as they
        // were.
        if (status != ChatStatus.ONLINE) return@LaunchedEffect
        // Only ChatError is caught here. A successful load clears the previous error and also
        // stores the total unread count on ChatClient.
        suspend fun load() = try {
            val r = ChatClient.request("chats.list")
            rooms = r.arr("rooms").map { it.jsonObject }
            dms = r.arr("dms").map { it.jsonObject }
            ChatClient.unreadTotal = r.int("unread")
            err = null
        } catch (e: ChatError) {
            err = e.message
        }
        load()
        // Any message, bump, removal or hide elsewhere changes the rows: the list is asked for again.
        ChatClient.events.collect { if (it.str("type") in setOf("message", "room_bump", "deleted", "hidden")) load() }
    }
    // Sign-in and ban states override the load error. In any other state the notice is the last
    // error, or none at all.
    val notice = when (status) {
        ChatStatus.NEED_LOGIN -> "Войдите в Кабинете, чтобы общаться в чате"
        ChatStatus.BANNED -> ChatClient.banInfo ?: "Доступ к чату ограничен"
        else -> err
    }
    Column(Modifier.fillMaxSize().background(Tg.ListBg)) {
        // The dot colour follows ONLINE only. The home bar has no back button, no title action and
        // an empty avatar slot.
        TgTopBar(
            "Чат",
            when (status) {
                // Example: online with nick "k7" the subtitle reads "в сети · k7"; with no known
                // user it is just "в сети".
                ChatStatus.ONLINE -> "в сети" + (ChatClient.me?.let { " · ${it.nick}" } ?: "")
                ChatStatus.CONNECTING -> "соединение…"
                else -> "нет связи с чатом"
            },
            status == ChatStatus.ONLINE, null, null, {},
        ) {
            IconButton(onOpenBoard) { Icon(Icons.Filled.Campaign, "Объявления", tint = Tg.Title) }
            // The moderation entry appears only when the current user is known and flagged as a
            // moderator.
            if (ChatClient.me?.isModerator == true) IconButton(onOpenModeration) { Icon(Icons.Filled.Gavel, "Модерация", tint = Tg.Title) }
            IconButton(onOpenSettings) { Icon(Icons.Filled.Settings, "Настройки чата", tint = Tg.Title) }
        }
        if (notice != null) {
            Row(Modifier.fillMaxWidth().background(Tg.Bar).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The ban notice is drawn in red. The sign-in notice also gets a button that calls
                // onOpenProfile.
                Text(notice, color = if (status == ChatStatus.BANNED) Tg.Red else Tg.Title, modifier = Modifier.weight(1f))
                if (status == ChatStatus.NEED_LOGIN) TextButton(onOpenProfile) { Text("Войти", color = Tg.Accent) }
            }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            item { Heading("Комнаты") }
            items(rooms, key = { "room:" + it.str("id") }) { r ->
                val id = r.str("id") ?: ""
                // A room is titled by its nick when it has one, otherwise by its id. Only the room
                // whose id is general gets the forum icon.
                val title = r.str("nick") ?: id
                // The prefix is "Вы" when the last message is the user's own, otherwise the
                // sender's name. The true flag marks the row as a room, which gives it the muted
                // unread badge.
                ChatRow(
                    { TgAvatar(title, Tg.roomColorId(id), Tg.ListAvatar, icon = if (id == "general") Icons.Filled.Forum else Icons.Filled.Place) },
                    title, fmtListTime(r.dbl("ts")), if (r.bool("mine") == true) "Вы" else r.str("sender"),
                    r.str("preview") ?: "", r.int("unread"), true,
                ) { onOpenRoom(id, title) }
            }
            item { Heading("Личные сообщения") }
            // An empty list still shows its heading, followed by a pill in place of rows.
            if (dms.isEmpty()) item { TgServicePill("Личных сообщений пока нет") }
            // The callback opens the direct messages by the row's "id" and does nothing for a null
            // row.
            val row = ChatHomeItemContent(dms) { r -> r?.let { onOpenDm(it.int("id")) } }
            // Rows are counted by index, keyed through ChatHomeItemKey with a lambda that reads
            // each entry's "id", and drawn by the shared row builder.
            items(dms.size, ChatHomeItemKey({ (it as JsonObject).int("id") }, dms), ChatHomeItemContentType(ChatHomeNullKey, dms)) {
                row(this, it)
            }
        }
    }
}

/**
 * Section heading in the accent colour, placed above each group of rows.
 */
@Composable
private fun Heading(text: String) =
    Text(text, color = Tg.Accent, fontSize = 14.sp, modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp))
