/*
 * Callable that publishes a given message string into shared error state.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState

internal class ErrorReporter(val err: MutableState<String?>) : (String) -> Unit {
    override fun invoke(it: String) {
        err.value = it
    }
}
