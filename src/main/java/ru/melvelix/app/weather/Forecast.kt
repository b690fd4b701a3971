/*
 * Groups one location's current, hourly and daily weather.
 */
package ru.melvelix.app.weather

data class Forecast(
    val lat: Double,
    val lon: Double,
    val timezone: String,
    val elevation: Double,
    val now: Now,
    val hours: List<Hour>,
    val days: List<Day>,
    val fetchedAt: Long = 0L,
) {
    /**
     * Drops hours earlier than now's time with its minute zeroed, e.g. now 14:37:00 gives cutoff
     * 14:00:00; take(n) returns fewer when hours run out.
     */
    fun hoursAhead(n: Int): List<Hour> =
        hours.filter { !it.time.isBefore(now.time.withMinute(0)) }.take(n)
}
