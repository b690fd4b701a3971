/*
 * Maps a lazy-list index to the key of the coin at that index.
 */
package ru.melvelix.app.coins

private class CoinsKeyOf(

    val key: (Coin) -> Any?,

    val items: List<Coin>,

) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
