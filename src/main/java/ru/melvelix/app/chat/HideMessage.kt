/*
 * Hides a message by sending a mod.hide request with its id, launched in a coroutine so the tap
 * returns at once.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class HideMessage(
    private val scope: CoroutineScope,
    private val message: ChatMessage,
    private val err: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                ChatClient.request("mod.hide", buildJsonObject { put("message_id", message.id) })
            } catch (e: ChatError) {
                err.value = e.message
            }
        }
    }
}
