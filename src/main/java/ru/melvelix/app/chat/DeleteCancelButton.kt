package ru.melvelix.app.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun DeleteCancelButton(deleteFor: MutableState<ChatMessage?>) {
    // Clearing deleteFor dismisses the confirmation without sending any request.
    TextButton(onClick = { deleteFor.value = null }) { Text("Отмена") }
}
