/*
 * Binds one coin to onCoin so that invoking this passes that coin's id.
 */
package ru.melvelix.app.coins

internal class CoinClickAction(private val onCoin: (Int) -> Unit, private val coin: Coin) : () -> Unit {
    override fun invoke() {
        onCoin(coin.id)
    }
}
