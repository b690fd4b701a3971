/*
 * Shows the Apex scope screen as a destination whose only action, back, pops the navigation
 * controller's back stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.apexdsp.ui.ApexScopeScreen

internal class ApexScopeDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) = ApexScopeScreen(onBack = { nav.popBackStack() })
}
