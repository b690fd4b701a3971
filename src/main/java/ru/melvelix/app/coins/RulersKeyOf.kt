/*
 * Maps a lazy-list index to the key of the ruler at that index.
 */
package ru.melvelix.app.coins

private class RulersKeyOf(

        val key: (Ruler) -> Any?,

        val items: List<Ruler>,

    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = key(items[index])
    }
