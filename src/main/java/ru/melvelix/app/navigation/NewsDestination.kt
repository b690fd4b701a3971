/*
 * Shows the news screen, whose only navigation is back, which pops the controller's back stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.NewsScreen

/** Destination «Новости». */
internal class NewsDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Remembered per nav, so recomposition passes the screen the same lambda instance.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        NewsScreen(onBack = onBack)
    }
}
