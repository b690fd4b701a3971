/*
 * Selects this message for image viewing by storing it in shared viewImage state.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState

internal class ViewImageAction(val message: ChatMessage, val viewImage: MutableState<ChatMessage?>) : () -> Unit {
    override fun invoke() {
        viewImage.value = message
    }
}
