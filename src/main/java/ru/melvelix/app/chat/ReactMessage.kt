/*
 * Binds a message with its scope and error state so a reaction picker only passes the chosen
 * string to react.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ReactMessage(
    private val message: ChatMessage,
    private val scope: CoroutineScope,
    private val err: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(e: String) {
        react(scope, err, message, e)
    }
}
