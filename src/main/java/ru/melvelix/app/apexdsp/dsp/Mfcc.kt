package ru.melvelix.app.apexdsp.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Мел-кепстр одного кадра: окно Ханна, БПФ на [frame] отсчётов, [melBands] треугольных
 * мел-фильтров от [minHz] до [maxHz], логарифм и ДКП-II до [coeffs] коэффициентов.
 */
class Mfcc(
    private val sampleRate: Int,
    private val frame: Int,
    melBands: Int,
    private val coeffs: Int,
    minHz: Float,
    maxHz: Float,
) {
    private val half = frame / 2
    private val hann = FloatArray(frame) { (0.5 - 0.5 * cos(2 * PI * it / frame)).toFloat() }
    /** Power of a full-scale sine's bin comes out near 0.25: the window's sum squared divides it. */
    private val scale = hann.sum().let { 1f / (it * it) }
    private val re = FloatArray(frame)
    private val im = FloatArray(frame)

    /** Спектр мощности последнего кадра: бин k — это k·sampleRate/frame Гц. */
    val power = FloatArray(half + 1)

    private val loBin = (minHz * frame / sampleRate).toInt().coerceIn(1, half - 1)
    private val hiBin = (maxHz * frame / sampleRate).toInt().coerceIn(loBin + 1, half)
    // Mel filters: band m rises from edge m to edge m+1 and falls to edge m+2 (edges in bins).
    private val edges = FloatArray(melBands + 2).also { e ->
        val lo = mel(minHz); val hi = mel(maxHz)
        for (i in e.indices) e[i] = hz(lo + (hi - lo) * i / (melBands + 1)) * frame / sampleRate
    }
    private val bands = FloatArray(melBands)
    private val dct = Array(coeffs) { k ->
        val norm = sqrt((if (k == 0) 1.0 else 2.0) / melBands)
        FloatArray(melBands) { m -> (norm * cos(PI * k * (m + 0.5) / melBands)).toFloat() }
    }

    /**
     * Кадр из [buf] с [offset]: [coeffs] коэффициентов в [out], возвращает СКЗ кадра до окна
     * (0 — тишина, 0.707 — синус на полной шкале).
     */
    fun process(buf: FloatArray, offset: Int, out: FloatArray): Float {
        var sq = 0f
        for (i in 0 until frame) {
            val s = buf[offset + i]
            sq += s * s
            re[i] = s * hann[i]; im[i] = 0f
        }
        fft()
        for (k in 0..half) power[k] = (re[k] * re[k] + im[k] * im[k]) * scale
        for (m in bands.indices) {
            val a = edges[m]; val c = edges[m + 1]; val b = edges[m + 2]
            var e = 0f
            for (k in a.toInt() + 1..minOf(b.toInt(), half)) {
                val w = if (k <= c) (k - a) / (c - a) else (b - k) / (b - c)
                if (w > 0f) e += w * power[k]
            }
            bands[m] = log10(e + 1e-10f)
        }
        for (k in 0 until coeffs) {
            var s = 0f
            for (m in bands.indices) s += dct[k][m] * bands[m]
            out[k] = s
        }
        return sqrt(sq / frame)
    }

    /** Частота самого сильного бина последнего кадра в полосе minHz..maxHz, с параболическим уточнением. */
    fun peakHz(): Float {
        var best = loBin
        for (k in loBin..hiBin) if (power[k] > power[best]) best = k
        if (power[best] <= 0f) return 0f
        var shift = 0f
        if (best > 0 && best < half) {
            val l = ln(power[best - 1] + 1e-20f); val c = ln(power[best] + 1e-20f); val r = ln(power[best + 1] + 1e-20f)
            val d = l - 2 * c + r
            if (d < 0f) shift = (0.5f * (l - r) / d).coerceIn(-0.5f, 0.5f)
        }
        return (best + shift) * sampleRate / frame
    }

    /** Итеративное БПФ по основанию 2 на месте (re, im). */
    private fun fft() {
        var j = 0
        for (i in 1 until frame) {
            var bit = frame shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= frame) {
            val ang = -2 * PI / len
            val wr = cos(ang).toFloat(); val wi = sin(ang).toFloat()
            for (start in 0 until frame step len) {
                var cr = 1f; var ci = 0f
                for (k in 0 until len / 2) {
                    val a = start + k; val b = a + len / 2
                    val tr = re[b] * cr - im[b] * ci
                    val ti = re[b] * ci + im[b] * cr
                    re[b] = re[a] - tr; im[b] = im[a] - ti
                    re[a] += tr; im[a] += ti
                    val ncr = cr * wr - ci * wi
                    ci = cr * wi + ci * wr; cr = ncr
                }
            }
            len = len shl 1
        }
    }

    private fun mel(hz: Float) = 2595f * log10(1f + hz / 700f)
    private fun hz(mel: Float) = 700f * (10f.pow(mel / 2595f) - 1f)
}
