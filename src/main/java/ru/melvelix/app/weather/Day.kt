/*
 * Holds one calendar day's forecast: weather code, temperature extremes, nullable sunrise and
 * sunset, rain, peak wind and UV.
 */
package ru.melvelix.app.weather

import java.time.LocalDate
import java.time.LocalDateTime

data class Day(
    val date: LocalDate,
    val code: Int,
    val tMax: Double,
    val tMin: Double,
    val sunrise: LocalDateTime?,
    val sunset: LocalDateTime?,
    val rain: Double,
    val rainChance: Int,
    val windMax: Double,
    val uv: Double,
)
