/*
 * Hosts the support screen; its only action is going back, done by popping the controller's stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.SupportScreen

/** Destination «Поддержать». */
internal class SupportDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // remember keyed on nav hands the screen one stable lambda across recompositions.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        SupportScreen(onBack = onBack)
    }
}
