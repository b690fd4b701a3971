package ru.melvelix.app.apexdsp.survey

import kotlinx.serialization.Serializable
import kotlin.math.ceil

/**
 * A rectangular plot covered by parallel lanes run back and forth (boustrophedon pattern),
 * one lane-width apart.
 *
 * Coordinates are in a local frame with the start corner at the origin (0,0).
 * X runs across the lanes (0..[width]) and lanes advance along X; Y runs along each
 * lane (0..[length]).
 */
@Serializable
data class Plot(
    val width: Double = 10.0,
    val length: Double = 10.0,
    /** Center-to-center lane spacing. */
    val laneWidth: Double = 0.5,
    val title: String = ""
) {
    /** Number of parallel lanes needed to cover [width] (at least 1). */
    val laneCount: Int get() = maxOf(1, ceil(width / laneWidth).toInt())

    /** X coordinate of lane [lane] — the lane's center line, clamped into the plot. */
    fun laneX(lane: Int): Double {
        // Out-of-range lane indices map to the first or last lane.
        val n = lane.coerceIn(0, laneCount - 1)
        // The last lane's center can pass the far edge. For example, width 10 and laneWidth 3 give
        // 4 lanes, and lane 3 would sit at 10.5, so it is clamped to 10.
        return ((n + 0.5) * laneWidth).coerceAtMost(width)
    }

    /** Even lanes run low→high Y ("up"), odd lanes run high→low (turn at the far end). */
    fun laneUp(lane: Int) = (lane % 2 == 0)

    /**
     * The point [along] the given lane (0..[length], along the lane's own direction),
     * offset by [cross] on the +X side of the lane line. Both are clamped into the plot.
     */
    fun point(lane: Int, along: Double, cross: Double = 0.0): Point {
        val a = along.coerceIn(0.0, length)
        // On odd lanes, along 0 is at y = length, so each lane starts where the previous one
        // ended.
        val y = if (laneUp(lane)) a else length - a
        val x = (laneX(lane) + cross).coerceIn(0.0, width)
        return Point(x, y)
    }
}
