/*
 * Maps an index to the key of the map item there.
 */
package ru.melvelix.app.presentation

// ── Maps list ──

class CategoryMapsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
