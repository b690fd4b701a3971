/*
 * Hosts CoinsHomeScreen, which takes no argument, wiring its ruler and coin picks to id-bearing
 * routes and its back callback to popping the stack.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.coins.CoinsHomeScreen

@Composable
internal fun CoinsHomeDestination(nav: NavHostController, it: NavBackStackEntry) {
    val goRuler: (Int) -> Unit = { id -> nav.navigate("coins/ruler/$id") }
    val goCoin: (Int) -> Unit = { id -> nav.navigate("coins/coin/$id") }
    val goBack: () -> Unit = { nav.popBackStack() }
    CoinsHomeScreen(onRuler = goRuler, onCoin = goCoin, onBack = goBack)
}
