/*
 * Shows all maps and turns a pick into navigation: a map id goes to map/<id>, and a user's map
 * goes to usermap/<uid>.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.presentation.MapsScreen

/** Все карты. */
internal class MapsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) {
        MapsScreen(
            onOpenMap = { id -> nav.navigate("map/$id") },
            onOpenUserMap = { uid -> nav.navigate("usermap/$uid") },  // карта юзера
        )
    }
}
