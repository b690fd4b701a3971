package ru.melvelix.app.sentinel

/** Что показываем: название, подсказка, каналы [a] и [b] и границы шкалы [lo]..[hi]. */
enum class Product(val title: String, val hint: String,
                   val a: String, val b: String,
                   val lo: Float, val hi: Float) {
  NDVI("NDVI", "растительность: следы рвов и валов в посевах", "nir", "red", -0.1f, 0.9f),
  NDRE("NDRE", "ранний стресс растений, 20 м", "nir08", "rededge1", -0.05f, 0.6f),
  NDMI("Влажность", "почвенные признаки на пашне: весна и осень", "nir08", "swir16", -0.35f, 0.5f),
  /**
   * lo and hi are 0 here because this is not an index product.
   */
  FALSE_COLOR("Ложные цвета", "ближний ИК в красном: растения ярко-красные", "nir", "red", 0f, 0f),
  /**
   * b is empty because only the visual band is named.
   */
  TRUE_COLOR("Цвета", "натуральные цвета снимка", "visual", "", 0f, 0f);

  /** Индексные продукты: NDVI, NDRE и NDMI. */
  val isIndex: Boolean get() = this == NDVI || this == NDRE || this == NDMI
}
