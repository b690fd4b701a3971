/*
 * Maps an index to the key of the user map at that position.
 */
package ru.melvelix.app.presentation

// ── UserMaps as cards ──

class CategoryListUserMapKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
