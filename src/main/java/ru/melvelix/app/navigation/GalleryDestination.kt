/*
 * Shows the gallery screen with a home callback routed through the caller's navTo function and a
 * back callback that pops the controller's stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.GalleryScreen

internal class GalleryDestination(
    private val navTo: (String) -> Unit,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        val onHome = remember(navTo) { { navTo(Tab.Home.route) } }
        // The trailing Unit makes the lambda return Unit rather than popBackStack's Boolean.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        GalleryScreen(onOpenHome = onHome, onBack = onBack)
    }
}
