/*
 * Binds the own-ads screen to the nav controller: back pops one entry, an ad opens by its id under
 * board/ad, and a new ad opens the editor route with id 0.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.board.MyAdsScreen

/** Мои объявления ("board/my"): открыть своё или подать новое. */
internal class MyAdsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(e: NavBackStackEntry) {
        MyAdsScreen(
            onBack = { nav.popBackStack() },
            onOpenAd = { id -> nav.navigate("board/ad/$id") },
            onCreateAd = { nav.navigate("board/edit/0") },
        )
    }
}
