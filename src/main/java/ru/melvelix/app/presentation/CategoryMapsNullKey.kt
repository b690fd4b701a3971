/*
 * Key function returning null for any item it is given.
 */
package ru.melvelix.app.presentation

// ── Maps list ──

object CategoryMapsNullKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
