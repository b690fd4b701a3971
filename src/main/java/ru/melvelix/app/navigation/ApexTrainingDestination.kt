/*
 * Shows the Apex training screen as a destination whose back action pops the controller's stack,
 * returning to the previous entry.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.apexdsp.ui.ApexTrainingScreen

internal class ApexTrainingDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) = ApexTrainingScreen(onBack = { nav.popBackStack() })
}
