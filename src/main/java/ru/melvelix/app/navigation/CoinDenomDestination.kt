/*
 * Binds a back stack entry to CoinDenomScreen: reads its integer id argument and turns the
 * screen's coin and back callbacks into navigation calls.
 */
package ru.melvelix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.melvelix.app.coins.CoinDenomScreen

@Composable
internal fun CoinDenomDestination(nav: NavHostController, e: NavBackStackEntry) {
    // Falls back to 0 when the entry has no arguments.
    val id = e.arguments?.getInt("id") ?: 0
    val goCoin: (Int) -> Unit = { cid -> nav.navigate("coins/coin/$cid") }
    val goBack: () -> Unit = { nav.popBackStack() }
    CoinDenomScreen(denomId = id, onCoin = goCoin, onBack = goBack)
}
