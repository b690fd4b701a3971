/*
 * Maps a lazy-list index to the content type of the coin there.
 */
package ru.melvelix.app.coins

private class CoinsContentTypeOf(

    val contentType: (Coin) -> Any?,

    val items: List<Coin>,

) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
