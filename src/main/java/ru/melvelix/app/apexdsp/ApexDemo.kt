/*
 * Feeds a Visual with synthetic readings. The target, depth, shape and alternative fields are set
 * once. After that, every 50 ms tick advances t, derives a pulsing confidence and level, redraws
 * wave and spectrum, and pushes the level and a spectrum row into the Visual's history. The loop
 * never exits by itself and stops only when the coroutine is cancelled at delay.
 */
package ru.melvelix.app.apexdsp

import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

object ApexDemo {
    private const val LABEL = "Чешуя Петр I"
    private const val DEPTH = 18
    private const val SHAPE = 91
    private const val ALT = "Фольга"

    suspend fun run(v: Visual) {
        v.label = LABEL
        v.targetClass = TargetClass.HAMMERED
        v.depthCm = DEPTH
        v.shapeIndex = SHAPE
        v.shapeTitle = "монолит"
        v.shapeChaotic = false
        v.altLabel = ALT
        v.altConfidence = 0.58f
        v.altFerrous = false
        v.peakHz = 912f
        var t = 0f
        while (true) {
            t += 0.05f
            // phase grows 0.014 per tick, so one pulse lasts about 71 ticks, roughly 3.6 s.
            val phase = (t * 0.28f) % 1f
            val d = phase - 0.5f
            // Gaussian bump that peaks at 1 mid-cycle; at phase 0 it is exp(-0.25/0.0512) ≈ 0.008.
            val tap = exp(-(d * d) / 0.0512f)
            val conf = (0.42f + 0.52f * tap).coerceIn(0f, 0.97f)
            val level = (0.22f + 0.62f * tap).coerceIn(0f, 1f)
            v.confidence = conf
            v.altConfidence = conf * 0.68f
            // conf passes the threshold when tap > 0.25, that is |d| < 0.27, so about half of each
            // cycle shows as matched.
            v.matched = conf > ApexConfig.MATCH_THRESHOLD
            v.level = level
            v.noise = 0.06f
            v.distance = 0.3f + (1f - conf) * 0.18f
            v.clip = 0f
            v.pushLevel(level)
            for (i in v.wave.indices) {
                val x = i.toFloat() / v.wave.size * 2f * PI.toFloat()
                val s = sin(x * 6f + t * 3f) * 0.62f +
                    sin(x * 13f + t * 1.7f) * 0.22f +
                    (hash(i, (t * 10).toInt()) - 0.5f) * 0.1f
                v.wave[i] = (s * level).toFloat()
            }
            for (i in v.spectrum.indices) {
                val p = i.toFloat() / v.spectrum.size
                val d1 = p - 0.42f
                val g1 = exp(-(d1 * d1) / 0.00605f)
                val d2 = p - 0.63f
                val g2 = exp(-(d2 * d2) / 0.0032f) * 0.45f
                val n = 0.06f + 0.05f * hash(i, (t * 6).toInt())
                v.spectrum[i] = ((g1 + g2) * level + n).coerceIn(0f, 1f).toFloat()
            }
            v.pushRow(v.spectrum, conf)
            v.frame++
            delay(50)
        }
    }

    private fun hash(a: Int, b: Int): Float {
        var h = (a * 73856093) xor (b * 19349663)
        h = (h xor (h shr 13)) * 1274126177
        h = h xor (h shr 16)
        return (h and 0x7fffffff).toFloat() / Int.MAX_VALUE
    }
}
