/*
 * Snapshot of current conditions; its time sets the cutoff Forecast.hoursAhead uses to skip past
 * hours.
 */
package ru.melvelix.app.weather

import java.time.LocalDateTime

data class Now(
    val time: LocalDateTime,
    val temp: Double,
    val feels: Double,
    val humidity: Int,
    val isDay: Boolean,
    val precipitation: Double,
    val code: Int,
    val cloud: Int,
    val pressureHpa: Double,
    val wind: Double,
    val windDir: Int,
    val gusts: Double,
)
