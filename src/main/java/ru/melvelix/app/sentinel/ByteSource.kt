package ru.melvelix.app.sentinel

/**
 * Источник байтов по диапазону, например сеть ([HttpSource]).
 * Одна граница — и читающий код не знает, откуда приходят байты.
 */
fun interface ByteSource {
  /**
   * Reads len bytes starting at byte offset from.
   */
  fun read(from: Long, len: Int): ByteArray
}
