/*
 * Reads the map id from the entry and shows MapDetailScreen; opening the viewer pushes
 * viewer/<id>, and back pops.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.MapDetailScreen

class MapDetailDestination(private val nav: NavHostController) {
    @Composable operator fun invoke(entry: NavBackStackEntry) {
        // Without an arguments bundle the id falls back to 0, and Bundle.getInt also gives 0 for
        // an absent key.
        val id = entry.arguments?.getInt("id") ?: 0
        MapDetailScreen(
            mapId = id,
            onOpenViewer = { nav.navigate("viewer/$it") },
            onBack = { nav.popBackStack() }
        )
    }
}
