/*
 * Shows the scan export screen as a destination; its back action pops the shared controller's
 * stack, returning to the previous entry.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.ScanExportScreen

internal class ScanExportDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) = ScanExportScreen(onBack = { nav.popBackStack() })
}
