package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.apexdsp.ui.ApexScreen

internal class AppNavEntry39(private val nav: NavHostController) {
    /**
     * Each callback pushes a new entry without a single-top option, so repeated taps stack
     * duplicate screens.
     */
    @Composable
    operator fun invoke(it: NavBackStackEntry) = ApexScreen(
        openTraining = { nav.navigate("apex/train") },
        openLibrary = { nav.navigate("apex/library") },
        openCatalog = { nav.navigate("apex/catalog") },
        openSurvey = { nav.navigate("apex/survey") },
        openScope = { nav.navigate("apex/scope") },
    )
}
