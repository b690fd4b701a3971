/*
 * Returns null for any ruler passed in, ignoring the ruler itself.
 */
package ru.melvelix.app.coins

private class RulersNullKey : (Ruler) -> Any? {
        override fun invoke(ruler: Ruler): Any? = null
    }
