/*
 * Shows the Apex hub screen, mapping its five open actions to fixed apex routes pushed onto the
 * stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.apexdsp.ui.ApexScreen

internal class ApexDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) = ApexScreen(
        onOpenTraining = { nav.navigate("apex/train") },
        onOpenLibrary = { nav.navigate("apex/library") },
        onOpenCatalog = { nav.navigate("apex/catalog") },
        onOpenSurvey = { nav.navigate("apex/survey") },
        onOpenScope = { nav.navigate("apex/scope") },
    )
}
