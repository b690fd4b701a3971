/*
 * Maps the moderation route to its screen, whose only outward navigation is popping back off the
 * stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.chat.ModerationScreen

/** Модерация. */
internal class ModerationDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) {
        ModerationScreen(onBack = { nav.popBackStack() })
    }
}
