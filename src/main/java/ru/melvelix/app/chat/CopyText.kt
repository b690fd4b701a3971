/*
 * Click handler that puts the message's plain text on the clipboard and then posts a notice.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyText(
    private val clipboard: ClipboardManager,
    private val message: ChatMessage,
    private val err: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(message.text))
        // The error slot also carries success notices here.
        err.value = "Текст скопирован"
    }
}
