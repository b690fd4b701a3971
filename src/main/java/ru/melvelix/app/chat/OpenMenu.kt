package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState

/** Тап по пузырю = меню действий над конкретным сообщением; для неотправленных
 *  сообщений меню не открывается. */
internal class OpenMenu(
    private val message: ChatMessage,
    private val key: String,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A tap on a pending message leaves menuFor as it was, so any open menu stays.
        if (!message.pending) menuFor.value = key
    }
}
