/*
 * Lists target categories with a display title and a ferrous flag, which only NAIL and WIRE set.
 */
package ru.melvelix.app.apexdsp

enum class TargetClass(val title: String, val ferrous: Boolean) {
    COIN("Монета", false),
    HAMMERED("Чешуя", false),
    CROSS("Крест / складень", false),
    RING("Кольцо / перстень", false),
    BUTTON("Пуговица", false),
    PLAQUE("Накладка / бляха", false),
    JEWELRY("Украшение", false),
    BULLET("Пуля / гильза", false),
    HOARD("Сосуд / скопление", false),
    NAIL("Гвоздь / железо", true),
    WIRE("Проволока", true),
    FOIL("Фольга", false),
    CAP("Пробка", false),
    UNKNOWN("Не определено", false);

    companion object {
        /**
         * Exact, case-sensitive match on the constant name; null or anything unmatched yields
         * UNKNOWN.
         */
        fun of(name: String?): TargetClass =
            entries.firstOrNull { it.name == name } ?: UNKNOWN
    }
}
