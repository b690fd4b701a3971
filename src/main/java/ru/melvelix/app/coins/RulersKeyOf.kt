package ru.melvelix.app.coins

/**
 * Turns a per-ruler key into an index lookup; an index outside items throws.
 */
private class RulersKeyOf(

        val key: (Ruler) -> Any?,

        val items: List<Ruler>,

    ) : (Int) -> Any? {
        override fun invoke(p1: Int): Any? = key(items[p1])
    }
