package ru.melvelix.app.sentinel

/**
 * Декодированное содержимое блоков, общее для всех окон сразу.
 *
 * Порядок доступа — LRU. Бюджет считаем в элементах short, а не в байтах сети.
 */
internal object Decoded {
  /**
   * 48 MiB divided by 4 gives 12 Mi elements; at 2 bytes per short that is 24 MB.
   */
  private const val BUDGET = 48L * 1024 * 1024 / 4 // 12 Mi элементов short = 24 МБ
  /**
   * The third argument true orders entries by access, so get moves a key to the tail and the head
   * is least recently used.
   */
  private val map = object : LinkedHashMap<String, ShortArray>(16, 0.75f, true) {}
  private var used = 0L

  @Synchronized fun get(key: String): ShortArray? = map[key]

  @Synchronized fun put(key: String, v: ShortArray) {
    val old = map.put(key, v)
    // A replaced array is subtracted first so its size is not counted twice.
    if (old != null) used -= old.size
    used += v.size
    // Выгоняем с головы, пока бюджет не впишется. Только что положенный ключ не трогаем.
    val it = map.iterator()
    while (used > BUDGET && it.hasNext()) {
      val e = it.next()
      if (e.key == key) continue
      used -= e.value.size
      it.remove()
    }
  }

  @Synchronized fun clear() {
    map.clear()
    used = 0L
  }
}
