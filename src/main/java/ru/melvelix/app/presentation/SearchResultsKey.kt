/*
 * Maps an index to the key of the search result there.
 */
package ru.melvelix.app.presentation

class SearchResultsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
