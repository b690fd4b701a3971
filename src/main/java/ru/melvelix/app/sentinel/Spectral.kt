package ru.melvelix.app.sentinel

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Spectral indices and rendering on raw integer bands. Band values stay as
 * integers with 0 = nodata; offset/scale from the band description are
 * applied here.
 */
object Spectral {
    /** Sentinel-2 SCL classes excluded from vegetation analysis. */
    private val BAD_SCL = setOf(0, 1, 3, 6, 8, 9, 10, 11)

    /** Sentinel-2 SCL classes counted as cloud or cloud shadow. */
    private val CLOUDY_SCL = setOf(3, 8, 9, 10)

    // NDVI ramp, browns → greens.
    private val NDVI_RAMP = intArrayOf(
        0x7F3B08, 0xB35806, 0xE0B040, 0xF1E6A0, 0xA6D96A, 0x4DAC26, 0x1A7837
    )
    // Divergence ramp, reds → blues.
    private val DIVERGING = intArrayOf(
        0xB2182B, 0xEF8A62, 0xFDDBC7, 0xF7F7F7, 0xD1E5F0, 0x67A9CF, 0x2166AC
    )
    private const val GREY = 0xFF8A8A8A.toInt()

    /**
     * Normalized difference (a-b)/(a+b) per pixel as a raw float array.
     * NaN where inputs are nodata, scaled reflectance sum < MIN_SUM, or mask is set.
     */
    fun normDiff(
        a: IntArray, ba: Stac.Band,
        b: IntArray, bb: Stac.Band,
        mask: BooleanArray? = null
    ): FloatArray {
        val out = FloatArray(a.size)
        for (i in a.indices) {
            if (a[i] == 0 || b[i] == 0 || (mask != null && mask[i])) {
                out[i] = Float.NaN; continue
            }
            // Negative scaled reflectance is clamped to 0 before the ratio.
            val av = maxOf(0.0, a[i] * ba.scale + ba.offset)
            val bv = maxOf(0.0, b[i] * bb.scale + bb.offset)
            // With sum below MIN_SUM the ratio is unstable; e.g. 0.01 + 0.005 = 0.015 gives NaN.
            out[i] = if (av + bv < MIN_SUM) Float.NaN else ((av - bv) / (av + bv)).toFloat()
        }
        return out
    }

    /** SCL non-vegetation-support mask (true = nodata/saturated/cloud/shadow/water/snow/thin). */
    fun sclMask(scl: IntArray): BooleanArray =
        BooleanArray(scl.size) { scl[it] in BAD_SCL }

    /** Share of cloudy pixels among valid (non-zero) SCL pixels; 1.0 when none are valid. */
    fun badShare(scl: IntArray): Double {
        val valid = scl.count { it != 0 }
        // With no valid pixels the scene counts as fully cloudy.
        if (valid == 0) return 1.0
        return scl.count { it != 0 && it in CLOUDY_SCL }.toDouble() / valid
    }

    /** Nearest-neighbour upsample of src (sw×sh) to dw×dh. */
    fun upsample(src: IntArray, sw: Int, sh: Int, dw: Int, dh: Int): IntArray {
        val out = IntArray(dw * dh)
        for (y in 0 until dh) {
            val sy = ((y * sh) / dh).coerceAtMost(sh - 1)
            for (x in 0 until dw) {
                // Integer scaling: sw = 2, dw = 4 maps x 0,1 to 0 and 2,3 to 1.
                val sx = ((x * sw) / dw).coerceAtMost(sw - 1)
                out[y * dw + x] = src[sy * sw + sx]
            }
        }
        return out
    }

    // ── shared rendering helpers ─────────────────────────────────────────────

    /** Linear ramp position t∈[0,1] into equally spaced color stops, as ARGB int. */
    private fun ramp(t: Float, stops: IntArray): Int {
        val pos = t * (stops.size - 1)
        // Capping i at size - 2 keeps t = 1 on the last segment with f = 1 instead of reading past
        // the end; with 7 stops, t = 0.5 gives pos 3.0, i = 3, f = 0.
        val i = pos.toInt().coerceAtMost(stops.size - 2)
        val f = pos - i
        fun mix(shift: Int) =
            (((stops[i] shr shift) and 0xFF) * (1 - f) + ((stops[i + 1] shr shift) and 0xFF) * f).roundToInt()
        return (0xFF shl 24) or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }

    // ── renderers (raw float → ARGB) ─────────────────────────────────────────

    /** Absolute colour on a canonical scale (transparent where NaN). */
    fun colorAbsolute(v: FloatArray, lo: Float = -0.1f, hi: Float = 0.9f): IntArray =
        IntArray(v.size) { i ->
            if (v[i].isNaN()) 0 else ramp(((v[i] - lo) / (hi - lo)).coerceIn(0f, 1f), NDVI_RAMP)
        }

    /** Local anomaly on a divergence scale centred at zero. */
    fun colorLocal(
        v: FloatArray, w: Int, h: Int,
        radius: Int = 15,
        vegFloor: Float = 0.35f,
        sigmaFixed: Float? = null
    ): IntArray {
        // Pixels below vegFloor become NaN so non-vegetation does not pull the local mean down.
        val floored = FloatArray(v.size) { if (v[it] >= vegFloor) v[it] else Float.NaN }
        val local = boxMean(floored, w, h, radius)
        val resid = FloatArray(v.size) { i ->
            if (v[i].isNaN() || local[i].isNaN()) Float.NaN else v[i] - local[i]
        }
        val sigma = sigmaFixed ?: residualSigma(v, resid, vegFloor)
        // A residual of 0 maps to 0.5, the middle stop; ±3σ map to the ends.
        val params = 3f * sigma // span the colour ramp at ±3σ
        return IntArray(v.size) { i ->
            when {
                // This is checked before GREY, so pixels with no local mean stay transparent.
                resid[i].isNaN() -> 0
                v[i] < vegFloor -> GREY
                else -> ramp(((resid[i] + params) / (2 * params)).coerceIn(0f, 1f), DIVERGING)
            }
        }
    }

    /** Residual field after vegFloor + local mean. */
    fun residual(v: FloatArray, w: Int, h: Int, radius: Int, vegFloor: Float): FloatArray {
        val floored = FloatArray(v.size) { if (v[it] >= vegFloor) v[it] else Float.NaN }
        val local = boxMean(floored, w, h, radius)
        return FloatArray(v.size) { i ->
            if (v[i].isNaN() || local[i].isNaN()) Float.NaN else v[i] - local[i]
        }
    }

    /** Scene-fixed σ of the residual, measured over vegetation-supported pixels. */
    fun residualSigma(v: FloatArray, d: FloatArray, vegFloor: Float): Float {
        val vals = (d.indices)
            .filter { !d[it].isNaN() && v[it] >= vegFloor }
            .map { d[it] }
        // Below 100 samples the MAD is not used and a fixed 0.05 is returned.
        if (vals.size < 100) return 0.05f
        val median = vals.sorted().let { it[it.size / 2] }
        val mad = vals.map { abs(it - median) }.sorted().let { it[it.size / 2] }
        // The 0.001 floor keeps params above zero so the ramp division in colorLocal never divides
        // by zero.
        return maxOf(1.4826f * mad, 0.001f) // robust σ via MAD
    }

    fun colorRgb(r: IntArray, g: IntArray, b: IntArray): IntArray {
        /** 2/98% percentile stretch over non-zero pixels for RGB. */
        fun stretch(band: IntArray): Pair<Float, Float> {
            val vals = FloatArray(band.size) { if (band[it] == 0) Float.NaN else band[it].toFloat() }
            return percentiles(vals, 0.02, 0.98)
        }
        val (r0, r1) = stretch(r)
        val (g0, g1) = stretch(g)
        val (b0, b1) = stretch(b)
        fun ch(v: Int, lo: Float, hi: Float) =
            (((v - lo) / maxOf(1f, hi - lo)).coerceIn(0f, 1f) * 255).roundToInt()
        return IntArray(r.size) { i ->
            if (r[i] == 0 && g[i] == 0 && b[i] == 0) 0
            else (0xFF shl 24) or (ch(r[i], r0, r1) shl 16) or
                (ch(g[i], g0, g1) shl 8) or ch(b[i], b0, b1)
        }
    }

    // ── primitives ────────────────────────────────────────────────────────────

    /** Sliding-window mean via prefix box sums; NaN inputs are skipped. */
    fun boxMean(v: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val stride = w + 1
        // An extra zero row and column let the corner lookups below use x0 = 0 or y0 = 0 without
        // bounds checks.
        val sum = DoubleArray((w + 1) * (h + 1))
        val cnt = IntArray((w + 1) * (h + 1))
        for (y in 0 until h) {
            var rs = 0.0; var rc = 0
            for (x in 0 until w) {
                val value = v[y * w + x]
                if (!value.isNaN()) { rs += value; rc++ }
                val idx = (y + 1) * stride + x + 1
                val above = idx - stride
                // Each cell adds its row's running total to the cell above, giving the sum over
                // the rectangle from the origin to this pixel.
                sum[idx] = sum[above] + rs
                // Counts are kept apart from sums so the mean covers only non-NaN pixels.
                cnt[idx] = cnt[above] + rc
            }
        }
        val out = FloatArray(v.size)
        for (y in 0 until h) for (x in 0 until w) {
            // The window is clipped at the edges, so border pixels average fewer cells; r = 15
            // gives up to 31×31.
            val x0 = maxOf(0, x - r); val x1 = minOf(w, x + r + 1)
            val y0 = maxOf(0, y - r); val y1 = minOf(h, y + r + 1)
            val a = y0 * stride + x0; val b = y0 * stride + x1
            val c = y1 * stride + x0; val d = y1 * stride + x1
            val count = cnt[d] - cnt[b] - cnt[c] + cnt[a]
            // A window with no valid pixels yields NaN, which colorLocal renders transparent.
            out[y * w + x] = if (count == 0) Float.NaN
                else ((sum[d] - sum[b] - sum[c] + sum[a]) / count).toFloat()
        }
        return out
    }

    fun percentiles(v: FloatArray, p0: Double, p1: Double): Pair<Float, Float> {
        val s = v.filter { !it.isNaN() }.sorted()
        // With no valid values the range falls back to 0..1.
        if (s.isEmpty()) return 0f to 1f
        // Indices round down: 101 values with p0 = 0.02 take index 2.
        return s[((s.size - 1) * p0).toInt()] to s[((s.size - 1) * p1).toInt()]
    }

    private const val MIN_SUM = 0.02
}
