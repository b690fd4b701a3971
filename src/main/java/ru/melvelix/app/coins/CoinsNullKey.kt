/*
 * Returns null for any coin passed in, ignoring the coin itself.
 */
package ru.melvelix.app.coins

private class CoinsNullKey : (Coin) -> Any? {
    override fun invoke(coin: Coin): Any? = null
}
