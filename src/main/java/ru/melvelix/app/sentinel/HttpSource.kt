package ru.melvelix.app.sentinel

/** Сеть. Читаем диапазонами, едут только запрошенные байты. */
class HttpSource(private val url: String) : ByteSource {
  /**
   * Offset and length pass unchanged to RangeHttp.range.
   */
  override fun read(from: Long, len: Int): ByteArray = RangeHttp.range(url, from, len)
}
