/*
 * Lists the reported messages for moderators and lets them hide a message or restrict its author.
 * Reports are loaded with the mod.reports request whenever the chat connection is online. The
 * round counter forces a reload: it goes up after a local hide and on every "hidden" event from
 * the server. Errors from the load and from both actions go into the shared err state, which is
 * shown as a bar above the list.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Moderation, for moderators and admins: the reported messages (the server's mod.reports), each with the hide
 * (mod.hide) and 24 h restriction (mod.ban) of its author that the chat already sends.
 */
@Composable
fun ModerationScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val err = remember { mutableStateOf<String?>(null) }
    var reports by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var round by remember { mutableIntStateOf(0) }
    val status = ChatClient.status
    // The load is keyed on status and round, so it reruns when the connection comes up or round
    // changes. While the status is not ONLINE it returns at once and the last list stays on
    // screen.
    LaunchedEffect(status, round) {
        if (status != ChatStatus.ONLINE) return@LaunchedEffect
        try {
            // The whole list is replaced by the server's reports array. On ChatError the old list
            // is kept and the message goes into err.
            reports = ChatClient.request("mod.reports").arr("reports").map { it.jsonObject }
        } catch (e: ChatError) {
            err.value = e.message
        }
    }
    // A message hidden by any moderator leaves the list.
    LaunchedEffect(Unit) { ChatClient.events.collect { if (it.str("type") == "hidden") round++ } }
    Column(Modifier.fillMaxSize().background(Tg.ListBg)) {
        TgTopBar("Модерация", "жалоб: ${reports.size}", false, onBack, null, {}) {}
        err.value?.let { Text(it, color = Tg.Title, modifier = Modifier.fillMaxWidth().background(Tg.Bar).padding(16.dp, 8.dp)) }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
            // The pill also shows before the first load finishes and while offline, because
            // reports starts empty.
            if (reports.isEmpty()) item { TgServicePill("Жалоб нет") }
            items(reports, key = { it.obj("message")?.long("id") ?: 0L }) { r ->
                val m = ChatMessage.parse(r.obj("message") ?: JsonObject(emptyMap()))
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Tg.BubbleIn, RoundedCornerShape(10.dp)).padding(12.dp)) {
                    Text(m.nick + " · " + (m.room?.let { "комната $it" } ?: "личные сообщения"), color = Tg.nickColor(m.senderId), fontSize = 14.sp)
                    Text(previewOf(m), color = Tg.Title, fontSize = 16.sp)
                    // The count is added only when it is above one, so count 3 gives "Жалоба:
                    // <reason> (3)". A missing reason leaves the text after the colon empty.
                    Text("Жалоба: ${r.str("reason") ?: ""}" + (if (r.int("count") > 1) " (${r.int("count")})" else ""), color = Tg.Dim, fontSize = 14.sp)
                    Row {
                        // HideMessage returns an action that is run at once. round++ then starts a
                        // reload so the hidden message drops out of the list.
                        TextButton({ HideMessage(scope, m, err)(); round++ }) { Text("Скрыть", color = Tg.Accent) }
                        // The ban does not change round, so the list is not reloaded after it.
                        TextButton({ scope.launch { banUserRequest(m.senderId, err) } }) { Text("Ограничить на 24 ч", color = Tg.Red) }
                    }
                }
            }
        }
    }
}
