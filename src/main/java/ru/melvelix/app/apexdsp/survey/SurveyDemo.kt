/*
 * Builds a demo survey and loads it into a session: coverage samples along the walked lanes, one
 * detection per signal spot, and an operator position. Each sample is a smooth background plus
 * Gaussian bumps from the same spots that become detections. The session is restored before the
 * operator is placed.
 */
package ru.melvelix.app.apexdsp.survey

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin
import ru.melvelix.app.apexdsp.TargetClass

/**
 * Демо-данные экрана осмотра: участок 12×16 м, 8 отметок разных классов целей, след из 15
 * проходов и заполненное покрытие. Семплы покрытия строятся из тех же сигнальных пятен, что и
 * отметки, — так демо-поле согласовано с ними.
 */
object SurveyDemo {

    // x, y, сила, радиус, метка, класс, глубина, форма, уверенность
    private data class Spot(
        val x: Double, val y: Double, val strength: Float, val radius: Double,
        val label: String, val cls: TargetClass, val depthCm: Int, val shape: Int, val confidence: Float,
    )

    /**
     * Each spot feeds both the field bump in signal and one detection; unidentified spots carry an
     * empty label and zero confidence.
     */
    private val spots = listOf(
        Spot(2.4, 4.6, 1.0f, 0.9, "Скопление монет", TargetClass.HOARD, 34, 88, 0.81f),
        Spot(3.3, 11.2, 0.86f, 0.5, "Чешуя Петр I", TargetClass.HAMMERED, 18, 92, 0.74f),
        Spot(8.4, 6.4, 0.78f, 0.45, "Крест нательный", TargetClass.CROSS, 22, 84, 0.69f),
        Spot(6.1, 13.8, 0.71f, 0.4, "2 копейки 1813", TargetClass.COIN, 12, 90, 0.66f),
        Spot(5.4, 3.1, 0.64f, 0.55, "Гвоздь кованый", TargetClass.NAIL, 9, 27, 0.58f),
        Spot(9.7, 12.9, 0.52f, 0.5, "", TargetClass.FOIL, 6, 19, 0.0f),
        Spot(10.6, 9.2, 0.47f, 0.6, "", TargetClass.UNKNOWN, 0, 41, 0.0f),
        Spot(1.6, 14.4, 0.43f, 0.35, "", TargetClass.UNKNOWN, 0, 73, 0.0f),
    )

    val plot = Plot(12.0, 16.0, 0.5, "Усадьба, северный угол")

    private const val WALKED_LANES = 15
    private const val LAST_LANE_PART = 0.62   // последний проход пройден не до конца

    /** Засеять сессию демо-данными: поле с покрытием, анализ с 8 метками,
     *  позиция оператора — на второй метке. */
    fun seed(session: SurveySession) {
        val field = SurveyField(plot)
        val lanes = ArrayList<LaneTrack>()
        val now = System.currentTimeMillis()
        for (lane in 0 until WALKED_LANES) {
            // The final lane covers only 62% of the length, so its samples and end point stop at
            // 16 × 0.62 = 9.92 m.
            val part = if (lane == WALKED_LANES - 1) LAST_LANE_PART else 1.0
            // Samples are spaced 0.28 m apart: a full lane gives 16 / 0.28 → 57, so k runs 0..57
            // and y ends at 15.96 m.
            val lanePoints = (plot.length * part / 0.28).toInt()
            for (k in 0..lanePoints) {
                val y = k * 0.28
                // This stops sampling once y passes the covered length of the lane.
                if (y > plot.length * part) break
                // The third argument swings within ±0.45 as k advances.
                val p = plot.point(lane, y, 0.45 * sin(k * 0.55))  // лёгкий «ручной» дрейф
                field.add(p.x, p.y, background(p.x, p.y) + signal(p.x, p.y))
            }
            // The start y depends on laneUp. Timestamps are 90 s apart, so the last lane is 90 s
            // before now.
            lanes.add(LaneTrack(
                lane,
                if (plot.laneUp(lane)) 0.0 else plot.length,
                plot.point(lane, plot.length * part).y,
                lanePoints,
                now - (WALKED_LANES - lane) * 90_000L,
            ))
        }
        // The lane is x divided by laneWidth and clamped to a valid index. Times are 60 s apart,
        // so the first spot is 8 minutes back.
        val detections = spots.mapIndexed { i, s ->
            Detection(
                s.x, s.y,
                (s.x / plot.laneWidth).toInt().coerceIn(0, plot.laneCount - 1),
                s.label, s.cls.name, s.confidence,
                s.shape, s.depthCm, s.strength,
                now - (spots.size - i) * 60_000L,
            )
        }
        session.restore(
            SurveyData(
                plot = plot,
                detections = detections,
                lanes = lanes,
                field = field.snapshot(),
                fieldCell = field.cell,
                finishedAt = now - 20 * 60_000L,
                note = "показательная съёмка",
            ),
        )
        val op = spots[1]
        val opLane = (op.x / plot.laneWidth).toInt().coerceIn(0, plot.laneCount - 1)
        session.placeOperator(plot.point(opLane, op.y), opLane)
    }

    /**
     * Two sine products vary the field around 0.10, and the result is floored at 0.02.
     */
    private fun background(x: Double, y: Double): Float =
        (0.10 + 0.045 * sin(x * 0.7 + 1.3) * cos(y * 0.5 - 0.4) +
            0.03 * sin(x * 1.9 - 2.1) * sin(y * 1.4 + 0.8)).toFloat().coerceAtLeast(0.02f)

    private fun signal(x: Double, y: Double): Float {
        var v = 0f
        for (s in spots) {
            val d = hypot(x - s.x, y - s.y)
            // Beyond three radii a bump adds under e^-4.5 ≈ 1.1% of its strength, so it is
            // skipped. At d = 0.9 the hoard spot adds 1.0 × e^-0.5 ≈ 0.61.
            if (d > s.radius * 3) continue
            v += (s.strength * exp(-(d * d) / (2 * s.radius * s.radius))).toFloat()
        }
        return v
    }
}
