/*
 * Shows the weather screen as a destination whose back action pops the navigation controller's
 * back stack to the previous entry.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.weather.WeatherScreen

internal class WeatherDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) = WeatherScreen(onBack = { nav.popBackStack() })
}
