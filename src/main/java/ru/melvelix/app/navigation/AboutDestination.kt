/*
 * Shows the About screen; its back action pops the controller's stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.AboutScreen

internal class AboutDestination(private val nav: NavHostController) {
    /**
     * Declared on AnimatedContentScope, so callers must invoke it within that scope.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) = AboutScreen(onBack = { nav.popBackStack() })
}
