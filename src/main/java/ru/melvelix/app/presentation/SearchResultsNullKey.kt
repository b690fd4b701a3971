/*
 * Key function that always answers null, whatever item it gets.
 */
package ru.melvelix.app.presentation

object SearchResultsNullKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
