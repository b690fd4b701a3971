/*
 * Turns an index into the content type of the user map stored there.
 */
package ru.melvelix.app.presentation

// ── UserMaps as cards ──

class CategoryListUserMapContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
