package ru.melvelix.app.sentinel

import java.util.Calendar

/** Сезон — окно дат для поиска спутниковых сцен. */
data class Season(val year: Int, val kind: Kind) {

    enum class Kind(val title: String, val from: String, val to: String) {
        SPRING("весна", "04-01", "05-31"),
        SUMMER("лето", "06-01", "08-31"),
        AUTUMN("осень", "09-01", "10-31"),
    }

    val from get() = "$year-${kind.from}"
    val to get() = "$year-${kind.to}"

    val title get() = "${kind.title} $year"

    companion object {
        /** Первый год в списке сезонов. */
        const val FIRST_YEAR = 2017

        /**
         * Newest year first, down to FIRST_YEAR inclusive.
         */
        fun years(): List<Int> = (currentYear() downTo FIRST_YEAR).toList()

        fun currentYear(): Int = Calendar.getInstance().get(Calendar.YEAR)

        /** Сезон по дате: до сентября — лето прошлого года, с сентября — лето текущего. */
        fun default(): Season {
            val c = Calendar.getInstance()
            val y = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            // Calendar.MONTH is zero-based, so January through August fall back to the previous
            // year's summer, and September onward picks the current one.
            return Season(if (month < Calendar.SEPTEMBER) y - 1 else y, Kind.SUMMER)
        }
    }
}
