package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hides a shown error message after a short pause.
private suspend fun clearErrorAfterDelay(error: MutableState<String?>) {
    // A null error returns at once; otherwise it clears after 3500 ms.
    if (error.value != null) {
        delay(3500)
        error.value = null
    }
}
