/*
 * Renders the coin at a lazy-list index as a CoinRow with its click handler.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class CoinItemContent(

    val items: List<Coin>,

    val catalog: CoinCatalog,

    val onCoin: (Coin) -> Unit,

) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        val coin = items[p2]
        // Keyed on onCoin and coin, so recomposition reuses the same lambda until either changes.
        val onClick = remember(onCoin, coin) { { onCoin(coin) } }
        CoinRow(catalog, coin, true, onClick)
    }
}
