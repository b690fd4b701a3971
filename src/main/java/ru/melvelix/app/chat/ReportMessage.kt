/*
 * Marks a message for reporting by storing it in reportFor; no request is sent here.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState

internal class ReportMessage(
    private val message: ChatMessage,
    private val reportFor: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        reportFor.value = message
    }
}
