/*
 * Stand-in data: one synthetic landscape that the imagery (ImageryStandIn) and elevation (TerrariumStandIn) tile
 * stand-ins both draw from, worked out point by point (no image is stored). Grass fields over gentle hills around
 * one place, with three buried features that show at the surface as such features do: a ploughed-out barrow (a low
 * mound with a pale soil mark), a ring ditch (a sunken ring with a dark crop mark) and a building's footings (low
 * straight banks with parch marks).
 */
package ru.melvelix.stubs

import android.graphics.Bitmap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

object Landscape {
    const val LAT0 = 54.80
    const val LON0 = 38.30
    private const val M_LAT = 111_320.0
    private val mLon = M_LAT * cos(LAT0 * PI / 180)

    /** A buried feature, [east] and [north] metres from (LAT0, LON0). */
    class Feature(val name: String, val east: Double, val north: Double) {
        val lat get() = LAT0 + north / M_LAT
        val lon get() = LON0 + east / mLon
    }

    val barrow = Feature("курган", -190.0, 55.0)
    val ring = Feature("кольцевой ров", 170.0, 13.0)
    val footings = Feature("фундамент", -10.0, 38.0)
    val features = listOf(barrow, ring, footings)

    /** Height above sea level, metres. */
    fun elevation(lat: Double, lon: Double): Double {
        val e = (lon - LON0) * mLon; val n = (lat - LAT0) * M_LAT
        return 160 + 2 * sin(e / 500) * cos(n / 450) + 0.15 * noise(e, n, 90.0, 7) +
            2.0 * barrowMark(e, n) - 1.0 * ringMark(e, n) + 0.35 * footingsMark(e, n)
    }

    /** Colour seen from above, 0xRRGGBB. */
    fun colour(lat: Double, lon: Double): Int {
        val e = (lon - LON0) * mLon; val n = (lat - LAT0) * M_LAT
        val field = noise(e, n, 35.0, 1) - 0.5
        val grain = hash(floor(e).toInt(), floor(n).toInt(), 3) - 0.5
        var r = 112 + 8 * field + 16 * grain; var g = 138 + 10 * field + 16 * grain; var b = 68 + 4 * field + 12 * grain
        fun mix(w: Double, cr: Int, cg: Int, cb: Int) { r += (cr - r) * w; g += (cg - g) * w; b += (cb - b) * w }
        mix(0.8 * barrowMark(e, n), 176, 160, 104)
        mix(0.8 * ringMark(e, n), 60, 112, 40)
        mix(0.85 * footingsMark(e, n), 198, 184, 130)
        // Light from the north-west: slopes facing it are brighter.
        val shade = 1 + 0.6 * (elevation(lat + 1 / M_LAT, lon - 1 / mLon) - elevation(lat, lon))
        fun c(v: Double) = (v * shade).toInt().coerceIn(0, 255)
        return (c(r) shl 16) or (c(g) shl 8) or c(b)
    }

    /** The 256-px Web-Mercator tile z/x/y, each pixel [pixel] of its centre's (lat, lon). */
    fun tile(z: Int, x: Int, y: Int, pixel: (Double, Double) -> Int): Bitmap {
        val world = 256 * 2.0.pow(z)
        val px = IntArray(256 * 256) { i ->
            val lon = (x * 256 + i % 256 + .5) / world * 360 - 180
            val lat = atan(sinh(PI * (1 - 2 * (y * 256 + i / 256 + .5) / world))) * 180 / PI
            pixel(lat, lon) or (0xFF shl 24)
        }
        return Bitmap.createBitmap(px, 256, 256, Bitmap.Config.ARGB_8888)
    }

    // Each mark is 0..1: how much of the feature lies under the point.
    private fun barrowMark(e: Double, n: Double): Double {
        val r = hypot(e - barrow.east, n - barrow.north)
        return if (r < 30) cos(PI * r / 60).pow(2) else 0.0
    }

    private fun ringMark(e: Double, n: Double): Double {
        val d = abs(hypot(e - ring.east, n - ring.north) - 50)
        return if (d < 7) cos(PI * d / 14).pow(2) else 0.0
    }

    /** Walls of a 60×40 m rectangle with one cross wall, 4 m wide. */
    private fun footingsMark(e: Double, n: Double): Double {
        val dx = abs(e - footings.east); val dy = abs(n - footings.north)
        if (dx > 31 || dy > 21) return 0.0
        val d = minOf(abs(dx - 30), abs(dy - 20), abs(e - footings.east - 8))
        return (3.0 - d).coerceIn(0.0, 1.0)
    }

    /** Smooth value noise 0..1 over cells of [scale] metres. */
    private fun noise(e: Double, n: Double, scale: Double, seed: Int): Double {
        val x = e / scale; val y = n / scale
        val i = floor(x).toInt(); val j = floor(y).toInt()
        val fx = (x - i).let { it * it * (3 - 2 * it) }; val fy = (y - j).let { it * it * (3 - 2 * it) }
        val top = hash(i, j, seed) * (1 - fx) + hash(i + 1, j, seed) * fx
        val bottom = hash(i, j + 1, seed) * (1 - fx) + hash(i + 1, j + 1, seed) * fx
        return top * (1 - fy) + bottom * fy
    }

    private fun hash(i: Int, j: Int, seed: Int): Double {
        var h = i * 374761393 + j * 668265263 + seed * 1442695041
        h = (h xor (h ushr 13)) * 1274126177
        return ((h xor (h ushr 16)) and 0xFFFF) / 65535.0
    }
}
