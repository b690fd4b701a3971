package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// Дошли до верха (древнего конца истории) — докачиваем страницу.
private fun loadOlderWhenAtTop(reachedTop: State<Boolean>, conv: Conversation,
    status: ChatStatus, scope: CoroutineScope, room: String?, dmWith: Int?, err: MutableState<String?>) {
    // Only a true reachedTop triggers loading; status and errors go to loadOlder unchanged.
    if (reachedTop.value) {
        loadOlder(conv, status, scope, room, dmWith, err)
    }
}
