/*
 * Binds a message, scope, conversation and error state so a caller only passes the pinned flag,
 * which goes straight to pin.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PinMessage(
    private val message: ChatMessage,
    private val scope: CoroutineScope,
    private val conv: Conversation,
    private val err: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(pinned: Boolean) {
        pin(scope, conv, err, message, pinned)
    }
}
