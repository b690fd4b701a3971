package ru.melvelix.app.presentation

// ── Maps list ──

object CategoryMapsNullKey : (Any?) -> Any? {
  /**
   * Returns null for every element, whatever the argument.
   */
  override fun invoke(p1: Any?): Any? = null
}
