/*
 * One hourly forecast point; Forecast.hoursAhead filters these by time.
 */
package ru.melvelix.app.weather

import java.time.LocalDateTime

data class Hour(
    val time: LocalDateTime,
    val temp: Double,
    val rainChance: Int,
    val rain: Double,
    val code: Int,
    val wind: Double,
    val isDay: Boolean,
)
