/*
 * Key function that yields null for every item it receives.
 */
package ru.melvelix.app.presentation

object CategoryListNullKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
