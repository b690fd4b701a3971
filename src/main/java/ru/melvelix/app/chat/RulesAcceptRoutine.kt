/*
 * The dialog flag is lowered whether acceptance succeeds or fails, and a failure's message goes to
 * err instead of propagating.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState

/** Accepts server rules, then sends pending text if present. */
private suspend fun acceptRulesAndSend(
    showRules: MutableState<Boolean>,
    input: MutableState<String>,
    room: String?,
    dmWith: Int?,
    err: MutableState<String?>,
) {
    try {
        ChatClient.acceptRules()
        showRules.value = false
        // Blank or whitespace-only input sends nothing.
        if (input.value.isNotBlank()) {
            send(room, dmWith, showRules, input, "text", input.value)
        }
    } catch (e: ChatError) {
        err.value = e.message
        showRules.value = false
    }
}
