package ru.melvelix.app.apexdsp.dsp

import kotlin.math.abs
import kotlin.math.sqrt

/** Динамическая трансформация времени для сверки живых кадров с шаблоном подписи. */
object Dtw {
    /**
     * Расстояние между [n] кадрами [live] и [frames] кадрами [template] (построчно по [dim]
     * чисел) в полосе Сакоэ–Чибы шириной [band]. Шаг по диагонали весит вдвое, сумма делится
     * на n + frames: выходит средняя цена кадра (корень из среднего квадрата разности
     * коэффициентов). Float.MAX_VALUE — совпадения нет: дороже [cutoff] или полоса не пускает.
     */
    fun distance(live: FloatArray, n: Int, template: FloatArray, frames: Int, dim: Int, band: Int, cutoff: Float): Float {
        if (n <= 0 || frames <= 0) return Float.MAX_VALUE
        // The band widens to the length difference, or the last cell could not be reached.
        val w = maxOf(band, abs(n - frames))
        val inf = Float.MAX_VALUE
        val norm = (n + frames).toFloat()
        var prev = FloatArray(frames + 1) { inf }
        var cur = FloatArray(frames + 1)
        prev[0] = 0f
        for (i in 1..n) {
            cur.fill(inf)
            // Live frame i lines up with template frames near i·frames/n.
            val centre = i.toLong() * frames / n
            val from = maxOf(1, (centre - w).toInt())
            val to = minOf(frames, (centre + w).toInt())
            var rowMin = inf
            for (j in from..to) {
                val c = cost(live, (i - 1) * dim, template, (j - 1) * dim, dim)
                val best = minOf(prev[j - 1] + 2 * c, prev[j] + c, cur[j - 1] + c)
                cur[j] = best
                if (best < rowMin) rowMin = best
            }
            // Costs only grow along a path, so once a whole row is past the cut-off none recovers.
            if (rowMin / norm > cutoff) return inf
            val t = prev; prev = cur; cur = t
        }
        val d = prev[frames] / norm
        return if (d > cutoff) inf else d
    }

    private fun cost(a: FloatArray, ao: Int, b: FloatArray, bo: Int, dim: Int): Float {
        var s = 0f
        for (k in 0 until dim) { val d = a[ao + k] - b[bo + k]; s += d * d }
        return sqrt(s / dim)
    }
}
