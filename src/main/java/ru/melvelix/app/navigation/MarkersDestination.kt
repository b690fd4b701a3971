/*
 * Shows the markers screen; home goes through the caller's navTo with the home tab's route, and
 * back pops the stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.MarkersScreen

internal class MarkersDestination(
    private val navTo: (String) -> Unit,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Keyed on navTo, so a new navTo instance rebuilds this lambda.
        val onHome = remember(navTo) { { navTo(Tab.Home.route) } }
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        MarkersScreen(onOpenHome = onHome, onBack = onBack)
    }
}
