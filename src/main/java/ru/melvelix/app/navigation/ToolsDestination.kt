/*
 * Connects the tools list to four tools: each callback pushes a fixed route onto the controller,
 * stacking the tool above the list.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.ToolsScreen

/** Destination «Инструменты» — узлы графа навигации для инструментов в списке. */
internal class ToolsDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Each route must be declared in the nav graph, because navigate throws for an unknown
        // one.
        val onApex = remember(nav) { { nav.navigate("apex") } }
        val onArcheo = remember(nav) { { nav.navigate("archeo") } }
        val onNebosvod = remember(nav) { { nav.navigate("nebosvod") } }
        val onWeather = remember(nav) { { nav.navigate("weather") } }
        ToolsScreen(onApex = onApex, onArcheo = onArcheo, onNebosvod = onNebosvod, onWeather = onWeather)
    }
}
