/*
 * Shows the survey screen as a destination; its back action pops the controller's stack to
 * whichever entry opened it.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.apexdsp.ui.SurveyScreen

internal class ApexSurveyDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) = SurveyScreen(onBack = { nav.popBackStack() })
}
