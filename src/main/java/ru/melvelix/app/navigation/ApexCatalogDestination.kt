/*
 * Shows the Apex catalog screen as a navigation destination; back pops the controller's stack,
 * returning to whichever entry opened the catalog.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.apexdsp.ui.ApexCatalogScreen

internal class ApexCatalogDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) = ApexCatalogScreen(onBack = { nav.popBackStack() })
}
