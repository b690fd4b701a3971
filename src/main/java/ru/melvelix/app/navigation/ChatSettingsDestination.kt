/*
 * Maps the chat-settings route to its screen; the only navigation it performs is popping back off
 * the stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.chat.ChatSettingsScreen

/** Настройки чатов. */
internal class ChatSettingsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) {
        ChatSettingsScreen(onBack = { nav.popBackStack() })
    }
}
