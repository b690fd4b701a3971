/*
 * Maps a lazy-list index to the content type of the ruler stored there.
 */
package ru.melvelix.app.coins

private class RulersContentTypeOf(

        val contentType: (Ruler) -> Any?,

        val items: List<Ruler>,

    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
