package ru.melvelix.app.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
private fun DeleteConfirmButton(
    scope: CoroutineScope,
    message: ChatMessage,
    deleteFor: MutableState<ChatMessage?>,
    err: MutableState<String?>,
) {
    TextButton(
        onClick = {
            deleteFor.value = null
            scope.launch {
                // The dialog is closed before the request starts, so any failure shows through
                // err.
                try {
                    ChatClient.request("delete",
                        buildJsonObject { put("message_id", message.id) })
                    // The message is removed locally only after the request returns; on ChatError
                    // it stays.
                    ChatStore.removeMessage(message.id)
                } catch (e: ChatError) {
                    err.value = e.message
                }
            }
        }
    ) { Text("Удалить") }
}
