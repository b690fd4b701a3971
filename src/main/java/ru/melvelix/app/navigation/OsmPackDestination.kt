/*
 * Hosts the OSM pack screen with a single back callback that pops the navigation stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.OsmPackScreen

/** Destination «Пакет OSM». */
internal class OsmPackDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Ending with Unit makes the lambda return Unit instead of popBackStack's Boolean result.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        OsmPackScreen(onBack = onBack)
    }
}
