/*
 * Shows one board ad, with its id read from the route arguments. The screen's callbacks become
 * navigation: back, edit, opening a direct chat, and switching to the Profile tab through navTo
 * when sign-in is needed.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.board.AdScreen

/** Объявление по id ("board/ad/{id}"): из списка, «Моих», чата и после подачи нового. */
internal class AdDestination(
    private val nav: NavHostController,
    private val navTo: (String) -> Unit,
) {
    @Composable
    operator fun invoke(e: NavBackStackEntry) {
        // With no arguments bundle, the id falls back to 0.
        val id = e.arguments?.getInt("id") ?: 0
        AdScreen(
            id = id,
            onBack = { nav.popBackStack() },
            onEdit = { nav.navigate("board/edit/$it") },
            onOpenDm = { uid -> nav.navigate("chat/dm/$uid") },
            onAuth = { navTo(Tab.Profile.route) },
        )
    }
}
