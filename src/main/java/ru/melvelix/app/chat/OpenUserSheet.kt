/*
 * Stores the sender's id to open their sheet, skipping messages whose sender equals me.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState

internal class OpenUserSheet(
    private val message: ChatMessage,
    private val me: Int,
    private val userSheet: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        if (message.senderId != me) userSheet.value = message.senderId
    }
}
