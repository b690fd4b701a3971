/*
 * Stores the chosen message in shared state for deletion; this handler sends no request itself.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState

internal class DeleteMessage(
    private val message: ChatMessage,
    private val deleteFor: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        deleteFor.value = message
    }
}
