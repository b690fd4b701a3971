/*
 * When disposed, launches leaveRoom for the room as a coroutine in the given scope; a null room
 * launches nothing.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConversationRoomDisposable(
    private val room: String?,
    private val scope: CoroutineScope,
) : DisposableEffectResult {
    override fun dispose() {
        if (room != null) scope.launch {
            leaveRoom(room)
        }
    }
}
