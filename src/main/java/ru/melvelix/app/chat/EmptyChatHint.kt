/*
 * Shows an empty-chat pill; a non-null room gets the invitation to write first.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.EmptyChatHint(room: String?) {
    TgServicePill(
        if (room != null) "Здесь пока тихо. Напишите первым!"
        else "Сообщений ещё нет",
    )
}
