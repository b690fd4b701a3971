/*
 * Converts an index into the content type of the search result there.
 */
package ru.melvelix.app.presentation

class SearchResultsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
