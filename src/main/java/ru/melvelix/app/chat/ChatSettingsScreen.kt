/*
 * Lets the user pick who may send them direct messages and wipe the chat data kept on the device.
 * The policy choice goes to the server through the settings request, and the screen shows whatever
 * policy the reply confirms. The clear action touches only ChatStore and Outbox, and only after a
 * confirmation dialog. One note line at the bottom reports the last outcome of either action.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The chat's settings: who may write to me (ChatUser.dmPolicy, kept by the server's settings request) and clearing
 * the history and queue kept on this device.
 */
@Composable
fun ChatSettingsScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var note by remember { mutableStateOf<String?>(null) }
    var asking by remember { mutableStateOf(false) }
    // Starts from the cached user's policy, or "all" when no user is known yet.
    var policy by remember { mutableStateOf(ChatClient.me?.dmPolicy ?: "all") }
    // Every tap sends a request, including one on the option already selected. On a ChatError the
    // note shows its message and the radio stays on the previous value.
    fun choose(value: String) = scope.launch {
        try {
            val r = ChatClient.request("settings", buildJsonObject { put("dm_policy", value) })
            // The dm_policy echoed by the server is taken as the result, falling back to the
            // requested value when the reply lacks it.
            policy = r.obj("me")?.str("dm_policy") ?: value
            note = "Сохранено"
        } catch (e: ChatError) {
            note = e.message
        }
    }
    Column(Modifier.fillMaxSize().background(Tg.ListBg)) {
        // The subtitle is the user's nick, or a no-link note when no user is known. The bar has no
        // online colour, no avatar and no actions.
        TgTopBar("Настройки чата", ChatClient.me?.nick ?: "нет связи с чатом", false, onBack, null, {}) {}
        Text("Кто может писать мне", color = Tg.Accent, fontSize = 14.sp, modifier = Modifier.padding(start = 16.dp, top = 14.dp))
        for ((value, title) in listOf("all" to "Все участники", "none" to "Никто")) {
            // Both the whole row and the radio itself call choose, so a tap on either saves.
            Row(Modifier.fillMaxWidth().clickable { choose(value) }.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(policy == value, { choose(value) }, colors = RadioButtonDefaults.colors(Tg.Accent, Tg.Dim))
                Text(title, color = Tg.Title, fontSize = 16.sp)
            }
        }
        Text("На этом устройстве", color = Tg.Accent, fontSize = 14.sp, modifier = Modifier.padding(start = 16.dp, top = 14.dp))
        TextButton({ asking = true }, Modifier.padding(horizontal = 4.dp)) { Text("Очистить историю чатов", color = Tg.Red, fontSize = 16.sp) }
        note?.let { Text(it, color = Tg.Dim, modifier = Modifier.padding(16.dp)) }
    }
    // Clearing happens only through the confirm button; dismissing or cancelling just closes the
    // dialog.
    if (asking) {
        AlertDialog(
            onDismissRequest = { asking = false },
            confirmButton = {
                TextButton({
                    // The stored history and the unsent queue are cleared together, and no request
                    // goes to the server.
                    ChatStore.clearAll(); Outbox.clearAll()
                    asking = false; note = "История на устройстве очищена"
                }) { Text("Очистить", color = Tg.Red) }
            },
            dismissButton = { TextButton({ asking = false }) { Text("Отмена") } },
            title = { Text("Очистить историю?") },
            text = { Text("Сообщения, сохранённые на устройстве, и неотправленные сообщения будут удалены. На сервере переписка останется.") },
            containerColor = Tg.Bar,
        )
    }
}
