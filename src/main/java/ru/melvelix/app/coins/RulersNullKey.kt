package ru.melvelix.app.coins

/**
 * Always yields null, so each ruler item keeps its default position-based key.
 */
private class RulersNullKey : (Ruler) -> Any? {
        override fun invoke(p1: Ruler): Any? = null
    }
