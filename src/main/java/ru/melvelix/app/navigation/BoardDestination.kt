/*
 * Renders BoardScreen and turns each of its callbacks into an action on the held controller: back
 * pops, and the others push board routes.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.board.BoardScreen

class BoardDestination(private val nav: NavHostController) {
    @Composable operator fun invoke(entry: NavBackStackEntry) {
        // Creating an ad reuses the edit route, passing 0 where an ad id would go.
        BoardScreen(
            onBack = { nav.popBackStack() },
            onOpenAd = { id -> nav.navigate("board/ad/$id") },
            onMyAds = { nav.navigate("board/my") },
            onCreateAd = { nav.navigate("board/edit/0") }
        )
    }
}
