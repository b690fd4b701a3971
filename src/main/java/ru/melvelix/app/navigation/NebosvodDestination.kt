/*
 * Renders NebosvodScreen for any navigation entry without reading its arguments.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.nebosvod.NebosvodScreen

class NebosvodDestination(private val nav: NavHostController) {
    @Composable operator fun invoke(entry: NavBackStackEntry) {
        // Back only pops the held controller's back stack.
        NebosvodScreen(onBack = { nav.popBackStack() })
    }
}
