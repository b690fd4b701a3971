/*
 * Lazy-list item content that draws the coin at the given index from items as a row that is never
 * marked as matched.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CoinCellItem(
    private val items: List<Coin>,
    private val cat: CoinCatalog,
    private val onCoin: (Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val coin = items[index]
        CoinRow(
            cat = cat,
            coin = coin,
            matched = false,
            onClick = { onCoin(coin.id) },
        )
    }
}
