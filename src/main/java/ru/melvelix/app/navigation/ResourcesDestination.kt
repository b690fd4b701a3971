/*
 * Hosts the resources screen with one back callback that pops the navigation back stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.ResourcesScreen

internal class ResourcesDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // If nothing can be popped, popBackStack just returns false, which the trailing Unit
        // discards.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        ResourcesScreen(onBack = onBack)
    }
}
