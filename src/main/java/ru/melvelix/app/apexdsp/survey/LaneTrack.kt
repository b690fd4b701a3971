package ru.melvelix.app.apexdsp.survey

import kotlinx.serialization.Serializable

/** Один проход по ряду: отрезок Y-диапазона пройден заданным числом шагов. */
@Serializable
data class LaneTrack(
    val lane: Int,
    val fromY: Double,
    val toY: Double,
    val steps: Int,
    val at: Long = 0L,
)
