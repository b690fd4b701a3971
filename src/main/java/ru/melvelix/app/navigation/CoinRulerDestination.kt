/*
 * Hosts CoinRulerScreen for one back stack entry, feeding it the entry's id and mapping its
 * denomination and back callbacks to navigation.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.coins.CoinRulerScreen

@Composable
internal fun CoinRulerDestination(nav: NavHostController, e: NavBackStackEntry) {
    // Absent arguments give id 0.
    val id = e.arguments?.getInt("id") ?: 0
    val goDenom: (Int) -> Unit = { did -> nav.navigate("coins/denom/$did") }
    val goBack: () -> Unit = { nav.popBackStack() }
    CoinRulerScreen(rulerId = id, onDenom = goDenom, onBack = goBack)
}
