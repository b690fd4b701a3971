/*
 * Callable that closes a menu by nulling its shared target state.
 */
package ru.melvelix.app.chat

import androidx.compose.runtime.MutableState

private class ClearMenuTarget(val menuFor: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
    }
}
