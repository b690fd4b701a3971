package ru.melvelix.app.apexdsp.dsp

import kotlin.math.sqrt
import ru.melvelix.app.apexdsp.ApexConfig

/**
 * Собирает один отклик прибора из потока блоков. Отклик открывается, когда СКЗ блока в
 * [ApexConfig.SHAPE_GATE_OVER_NOISE] раз выше пола шума, и закрывается после
 * [ApexConfig.SHAPE_TAIL_MS] тишины: ниже того же порога и ниже [ApexConfig.SHAPE_EXTREMUM_GATE]
 * от пика. Засчитывается отклик, чьё тело (блоки не тише [ApexConfig.SHAPE_BODY_GATE] пика)
 * длится от [ApexConfig.SHAPE_MIN_MS] до [ApexConfig.SHAPE_MAX_MS].
 */
class ResponseCollector(private val rate: Int) {
    /** Отклик с хвостом тишины; годны первые [length] отсчётов. */
    val buffer = FloatArray((ApexConfig.SHAPE_MAX_MS + 2 * ApexConfig.SHAPE_TAIL_MS) * rate / 1000)
    var length = 0
        private set

    private var noise = -1f
    private var open = false
    private var fill = 0
    private var peak = 0f
    private var quietSamples = 0
    /** Longer than any response can be: a held tone or noise, not a pass over a target. */
    private var overlong = false
    /** Blocks' RMS with their end positions, to find the body once the response closes. */
    private val levels = ArrayList<Pair<Int, Float>>()

    /** Принять [n] отсчётов [block]; true — отклик собран и лежит в [buffer]. */
    fun offer(block: FloatArray, n: Int = block.size): Boolean {
        var sq = 0f
        for (i in 0 until n) sq += block[i] * block[i]
        val rms = sqrt(sq / maxOf(n, 1))
        if (noise < 0f) noise = rms
        val gate = maxOf(noise * ApexConfig.SHAPE_GATE_OVER_NOISE, 1e-4f)
        if (!open) {
            // The floor follows quiet input quickly and loud input slowly, so a response barely moves it.
            noise = if (rms < noise) noise * 0.9f + rms * 0.1f else noise * 0.99f + rms * 0.01f
            if (rms <= gate) return false
            open = true; fill = 0; peak = 0f; quietSamples = 0; overlong = false; levels.clear()
        }
        val room = minOf(n, buffer.size - fill)
        System.arraycopy(block, 0, buffer, fill, room)
        fill += room
        peak = maxOf(peak, rms)
        if (!overlong) levels.add(fill to rms)
        quietSamples = if (rms < gate && rms < peak * ApexConfig.SHAPE_EXTREMUM_GATE) quietSamples + n else 0
        // A full buffer stores nothing more but still waits for the quiet that ends the sound.
        if (fill >= buffer.size) overlong = true
        if (quietSamples * 1000L < ApexConfig.SHAPE_TAIL_MS.toLong() * rate) return false
        open = false
        if (overlong) return false
        val body = levels.filter { it.second >= peak * ApexConfig.SHAPE_BODY_GATE }
        val bodyMs = (body.last().first - body.first().first + n) * 1000L / rate
        if (bodyMs < ApexConfig.SHAPE_MIN_MS || bodyMs > ApexConfig.SHAPE_MAX_MS) return false
        length = fill
        return true
    }
}
