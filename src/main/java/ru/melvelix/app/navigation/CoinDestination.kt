/*
 * Hosts CoinScreen for one back stack entry, passing its id argument and routing the screen's
 * denomination, ruler and back callbacks through the shared controller.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.coins.CoinScreen

@Composable
internal fun CoinDestination(nav: NavHostController, e: NavBackStackEntry) {
    val id = e.arguments?.getInt("id") ?: 0
    // Each call pushes a new entry whose route path carries the id.
    val goDenom: (Int) -> Unit = { did -> nav.navigate("coins/denom/$did") }
    val goRuler: (Int) -> Unit = { rid -> nav.navigate("coins/ruler/$rid") }
    val goBack: () -> Unit = { nav.popBackStack() }
    CoinScreen(coinId = id, onDenom = goDenom, onRuler = goRuler, onBack = goBack)
}
