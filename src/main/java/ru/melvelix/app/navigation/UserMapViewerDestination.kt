package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.MapViewerScreen

class UserMapViewerDestination(private val nav: NavHostController) {
    @Composable operator fun invoke(entry: NavBackStackEntry) {
        val id = entry.arguments?.getInt("id") ?: 0
        // Same viewer for an own map; if nothing is popped, back opens the Maps tab route.
        MapViewerScreen(initialMapId = id, initialIsUser = true, onBack = { if (!nav.popBackStack()) nav.navigate(Tab.Maps.route) })
    }
}
