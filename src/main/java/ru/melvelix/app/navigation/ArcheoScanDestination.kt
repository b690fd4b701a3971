/*
 * Renders ArcheoScanScreen for a navigation entry without reading its arguments.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.ArcheoScanScreen

class ArcheoScanDestination(private val nav: NavHostController) {
    @Composable operator fun invoke(entry: NavBackStackEntry) {
        // Back pops the held controller's back stack.
        ArcheoScanScreen(onBack = { nav.popBackStack() })
    }
}
