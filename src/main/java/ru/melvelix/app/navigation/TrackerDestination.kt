package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.TrackerScreen

internal class TrackerDestination(
    private val navTo: (String) -> Unit,
    private val nav: NavHostController
) {
    /**
     * Home goes through navTo rather than nav, so the caller decides how the Home route is
     * reached.
     */
    @Composable
    operator fun invoke(it: NavBackStackEntry) = TrackerScreen(onOpenHome = { navTo(Tab.Home.route) }, onBack = { nav.popBackStack() })
}
