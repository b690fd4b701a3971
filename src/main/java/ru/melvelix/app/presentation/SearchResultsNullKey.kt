package ru.melvelix.app.presentation

object SearchResultsNullKey : (Any?) -> Any? {
  /**
   * Always yields null, regardless of which element it receives.
   */
  override fun invoke(p1: Any?): Any? = null
}
