/*
 * Hosts the personal screen, giving it only a back callback that pops the controller's stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.PersonalScreen

internal class PersonalDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Rebuilt only if a different nav controller is passed in.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        PersonalScreen(onBack = onBack)
    }
}
