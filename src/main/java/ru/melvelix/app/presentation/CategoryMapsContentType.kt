/*
 * Resolves an index into the content type of its map item.
 */
package ru.melvelix.app.presentation

// ── Maps list ──

class CategoryMapsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
