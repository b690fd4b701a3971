/*
 * Shows the Apex library screen; back pops the stack, while catalog and training are pushed above
 * it, so their back actions return here.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.apexdsp.ui.ApexLibraryScreen

internal class ApexLibraryDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) = ApexLibraryScreen(
        onBack = { nav.popBackStack() },
        onOpenCatalog = { nav.navigate("apex/catalog") },
        onOpenTraining = { nav.navigate("apex/train") },
    )
}
