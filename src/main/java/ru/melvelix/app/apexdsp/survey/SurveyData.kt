/*
 * Serializable survey record whose coverage and diggable count are recomputed on each read from
 * its plot, lanes and detections.
 */
package ru.melvelix.app.apexdsp.survey

import kotlin.math.abs
import kotlinx.serialization.Serializable

@Serializable
data class SurveyData(
    val plot: Plot = Plot(),
    val detections: List<Detection> = emptyList(),
    val lanes: List<LaneTrack> = emptyList(),
    val stepLength: Double = 0.7,
    val field: List<Float> = emptyList(),
    val fieldCell: Double = 0.25,
    val startedAt: Long = 0,
    val finishedAt: Long = 0,
    val note: String = "",
) {
    /** Доля делянки, дорожки которой реально пройдены. */
    val coverage: Double
        get() {
            // Zero lanes or a non-positive length yields 0.0 instead of dividing by zero.
            if (plot.laneCount == 0 || plot.length <= 0.0) return 0.0
            val walked = lanes.sumOf { abs(it.toY - it.fromY) }
            // Example: 4 lanes of length 10 with 30 walked gives 0.75; walking more than the
            // plot's total caps at 1.0.
            return (walked / (plot.laneCount * plot.length)).coerceAtMost(1.0)
        }
    val worthDigging: Int get() = detections.count { it.worthDigging }
}
