/*
 * Wires the downloaded-maps screen into navigation: opening a map pushes a route built from its
 * id, and back pops the stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.DownloadedMapsScreen

/** Destination «Скачанные карты»: открытие карты ведёт на `viewer/{id}`. */
internal class DownloadedMapsDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // An id of 7 yields the route "viewer/7"; remember keeps one lambda per nav controller.
        val onViewer = remember(nav) { { id: Int -> nav.navigate("viewer/$id") } }
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        DownloadedMapsScreen(onOpenViewer = onViewer, onBack = onBack)
    }
}
