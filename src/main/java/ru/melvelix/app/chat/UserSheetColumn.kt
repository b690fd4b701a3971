/*
 * Builds the body of a participant's profile bottom sheet: a centred header with avatar, nick,
 * online status and ID, followed by action rows. All state lives in MutableState holders owned by
 * the caller. UserSheetColumn reads them and writes back only the report toggle and the reason
 * text. A null profile shows a spinner until an error arrives. Block, report and ban tap handlers
 * launch blockUserRequest, reportUserRequest or banUserRequest in the given scope and pass them
 * the same holders. ActionRow draws every row.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Контент нижней шторки профиля участника — центрированная шапка + строки действий. */
@Composable
internal fun UserSheetColumn(
    uid: Int,
    userState: MutableState<JsonObject?>,
    errState: MutableState<String?>,
    reportingState: MutableState<Boolean>,
    reasonState: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    onWrite: () -> Unit,
) = Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
    // Reading userState.value here subscribes this composition to it, so the sheet redraws once a
    // request fills in or replaces the profile.
    val u = userState.value
    // The fallback "Участник" covers both a profile that has not loaded yet and a missing nick.
    val name = u?.let { it.str("nick") } ?: "Участник"
    // Online only when the profile is loaded and "online" is exactly true; a null or false value
    // counts as offline.
    val online = u != null && u.bool("online") == true
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        TgAvatar(name, uid, 84.dp, online = online, ring = Tg.Bar)
        Spacer(Modifier.height(12.dp))
        Text(name, color = Tg.Title, fontSize = 20.sp, fontWeight = FontWeight.Medium)
        // For example, uid 42 while online reads "в сети · ID 42" in the accent colour.
        Text((if (online) "в сети" else "не в сети") + " · ID $uid",
            color = if (online) Tg.Accent else Tg.Dim, fontSize = 14.sp)
    }
    Box(Modifier.fillMaxWidth().height(8.dp).background(Tg.ListBg))
    if (u != null) {
        // Сервер присылает причину запрета личных сообщений; null — писать можно.
        val dmDenied = u.str("dm_denied")
        // The lock row has an empty onClick, so tapping the denial reason does nothing.
        if (dmDenied == null) ActionRow(Icons.Filled.Chat, "Написать сообщение", onClick = onWrite)
        else ActionRow(Icons.Filled.Lock, "Личные сообщения: $dmDenied", color = Tg.Dim, onClick = {})
        // The current flag picks the label and colour, and the same value goes to
        // blockUserRequest. Blocking shows in red; unblocking uses the title colour.
        val blocked = u.bool("blocked") == true
        ActionRow(Icons.Filled.Block, if (blocked) "Разблокировать" else "Заблокировать",
            color = if (blocked) Tg.Title else Tg.Red,
            onClick = { scope.launch { blockUserRequest(uid, blocked, userState, errState) } })
        // The flag row switches to the reason field. That field stays open until reportingState is
        // set back to false.
        if (!reportingState.value) {
            ActionRow(Icons.Filled.Flag, "Пожаловаться") { reportingState.value = true }
        } else {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                // Input is cut to 300 characters, so pasting 350 keeps only the first 300.
                TgField(reasonState.value, { reasonState.value = it.take(300) }, "Причина жалобы")
                TextButton(onClick = { scope.launch { reportUserRequest(uid, reasonState, errState, reportingState) } },
                    modifier = Modifier.align(Alignment.End)) { Text("Отправить") }
            }
        }
        // Shown only when ChatClient.me is non-null and isModerator is exactly true.
        if (ChatClient.me?.isModerator == true) {
            ActionRow(Icons.Filled.Gavel, "Ограничить в чате на сутки",
                color = Tg.Red, onClick = { scope.launch { banUserRequest(uid, errState) } })
        }
    } else if (errState.value == null) {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(24.dp), color = Tg.Accent, strokeWidth = 2.dp)
        }
    }
    // The error text shows in every state, under the actions or in place of the spinner.
    errState.value?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = Tg.Dim, fontSize = 14.sp) }
}

/** Строка действия нижней шторки: иконка и текст. */
@Composable
private fun ActionRow(icon: ImageVector, title: String, color: Color = Tg.Title, onClick: () -> Unit) =
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon turns red only when the row colour is exactly Tg.Red. Any other colour gets a
        // dim icon.
        Icon(icon, null, tint = if (color == Tg.Red) Tg.Red else Tg.Dim,
            modifier = Modifier.size(30.dp))
        // The 20dp row padding, the 30dp icon and this 22dp gap start every title 72dp from the
        // edge.
        Spacer(Modifier.width(22.dp))
        Text(title, color = color, fontSize = 16.sp)
    }
