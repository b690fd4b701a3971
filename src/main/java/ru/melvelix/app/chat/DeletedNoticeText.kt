package ru.melvelix.app.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun DeletedNoticeText(room: String?) {
    // A non-null room selects the room-wide wording; null means one other person.
    Text(
        if (room != null) "Сообщение исчезнет у всех участников комнаты."
        else "Сообщение исчезнет и у собеседника.",
        color = Tg.Dim, fontSize = 15.sp
    )
}
