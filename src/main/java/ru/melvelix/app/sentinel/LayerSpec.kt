package ru.melvelix.app.sentinel

/**
 * Всё, от чего зависит слой: сцены, дата, продукт, режим и sigma.
 */
data class LayerSpec(val scenes: List<Stac.Scene>, val date: String, val product: Product, val local: Boolean, val sigma: Float) {
  /**
   * Only the first four characters of date are used; a shorter date is used whole.
   */
  val attribution: String get() = "Contains modified Copernicus Sentinel data ${date.take(4)}"
}
