/*
 * Shows MapViewerScreen starting at the map id taken from the entry, or 0 when the entry has no
 * arguments.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.MapViewerScreen

class MapViewerDestination(private val nav: NavHostController) {
    @Composable operator fun invoke(entry: NavBackStackEntry) {
        val id = entry.arguments?.getInt("id") ?: 0
        // popBackStack returns false when nothing was popped, and back then navigates to the Maps
        // tab route instead.
        MapViewerScreen(initialMapId = id, onBack = { if (!nav.popBackStack()) nav.navigate(Tab.Maps.route) })
    }
}
