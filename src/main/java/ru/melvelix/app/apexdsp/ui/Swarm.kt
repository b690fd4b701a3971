package ru.melvelix.app.apexdsp.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Рой частиц: позиции, скорости и зерно каждой частицы. */
internal class Swarm(n: Int) {
    val n = n
    val x = FloatArray(n); val y = FloatArray(n)
    val vx = FloatArray(n); val vy = FloatArray(n)
    val seed = FloatArray(n) { hash01(it) }
    var ready = false
    var lastNanos = 0L

    /** Раскладывает частицы по кругу вокруг центра области и задаёт им начальные скорости. */
    fun spawn(w: Float, h: Float) {
        for (i in 0 until n) {
            // The square root spreads points evenly over the disc area rather than bunching at the
            // centre; radius reaches 0.42 of the shorter side.
            val a = hash01(i, 1) * 2f * PI.toFloat(); val rr = sqrt(hash01(i, 2)) * min(w, h) * 0.42f
            x[i] = w / 2f + cos(a) * rr; y[i] = h / 2f + sin(a) * rr
            vx[i] = (hash01(i, 3) - 0.5f) * 40f; vy[i] = (hash01(i, 4) - 0.5f) * 40f
        }; ready = true
    }
}
