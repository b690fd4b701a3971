package ru.melvelix.app.apexdsp.survey

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Счисление позиции на участке по шагам и курсу гироскопа.
 *
 * Умеет только геометрию полос «туда-обратно»: позиция считается вдоль текущей полосы
 * и поперёк неё (дрейф), в пределах участка.
 */
class LaneReckoner(private val plot: Plot) {

    /** Текущая полоса. */
    var lane: Int = 0
        private set

    /** Пройдено вдоль полосы (от её НАЧАЛА), метры. */
    var along: Double = 0.0
        private set

    /** Дрейф поперёк полосы, метры (аккумулирует sin отклонения курса). */
    var cross: Double = 0.0
        private set

    /** Курс, принятый за «вдоль полосы» (рад) — от него считаем дрейф. */
    var laneHeading: Double = 0.0
        private set

    private var startY: Double = 0.0

    var steps: Int = 0
        private set

    /** Начать полосу [lane]; [heading] — курс, принимаемый за «вдоль полосы». */
    fun beginLane(lane: Int, heading: Double) {
        // An out-of-range lane number is clamped to the first or last lane.
        this.lane = lane.coerceIn(0, plot.laneCount - 1)
        laneHeading = heading
        along = 0.0
        cross = 0.0
        steps = 0
        // Полоса, идущая вниз, начинается у дальнего края участка.
        startY = if (plot.laneUp(this.lane)) 0.0 else plot.length
    }

    /**
     * Шаг: [length] — длина шага, метры, [heading] — курс гироскопа (рад).
     * Позицию берём от ТЕКУЩЕЙ полосы, не пробуя угадать по курсу, в какую она смотрит.
     */
    fun onStep(length: Double, heading: Double) {
        // Normalizing keeps a heading that wraps past ±π a small deviation: laneHeading 3.1 and
        // heading -3.1 give -6.2 raw but about 0.08 rad here.
        val d = normalize(heading - laneHeading)
        // Walking back against the lane makes cos negative and reduces along; it is clamped to
        // 0..plot.length.
        along = (along + length * cos(d)).coerceIn(0.0, plot.length)
        // Drift is kept within half a lane, e.g. ±1 m for a 2 m lane.
        cross = (cross + length * sin(d)).coerceIn(-plot.laneWidth * 0.5, plot.laneWidth * 0.5)
        steps++
    }

    /**
     * Текущая оценка точки, метры. Drift and coil offset are taken to the walker's side, so on a
     * lane that runs down they fall on the -X side of the lane line.
     */
    fun point(coilOffset: Double = 0.0): Point =
        plot.point(lane, along, if (plot.laneUp(lane)) cross + coilOffset else -(cross + coilOffset))

    /** Закрыть полосу: вернуть покрытие и сбросить поперечный дрейф. */
    fun endLane(): LaneTrack {
        // The end point uses no drift, so it lies on the lane axis.
        val end = plot.point(lane, along)
        val track = LaneTrack(
            lane,
            startY,
            end.y,
            steps,
            System.currentTimeMillis(),
        )
        // Only drift is reset; along and steps stay until the next beginLane.
        cross = 0.0 // к оси полосы
        return track
    }

    /** Номер следующей полосы, не дальше последней. */
    fun nextLane(): Int = (lane + 1).coerceAtMost(plot.laneCount - 1)

    companion object {
        /** Приводит угол к диапазону [-π, π]. */
        fun normalize(a: Double): Double {
            var v = a
            while (v > PI) v -= 2 * PI
            while (v < -PI) v += 2 * PI
            return v
        }
    }
}
