/*
 * Describes a map tile's pixel grid and a function that turns a pixel position into latitude
 * (out[0]) and longitude (out[1]), so out needs at least two slots. One factory fits a bounding
 * box projected with spherical Mercator formulas and the other fits a z/x/y tile with an optional
 * margin.
 */
package ru.melvelix.app.sentinel

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sinh
import kotlin.math.tan

/** Целевая сетка тайла: размер в пикселях, метров на пиксель и перевод пикселя в широту/долготу. */
class Target(
    val w: Int,
    val h: Int,
    val metersPerPixel: Double,
    val toLatLon: (px: Double, py: Double, out: DoubleArray) -> Unit,
) {
    companion object {
        /**
         * Sphere radius in metres. Multiplying radians by it gives projected metres.
         */
        private const val R = 6378137.0

        fun webMercator(
            west: Double,
            south: Double,
            east: Double,
            north: Double,
            w: Int,
        ): Target {
            val mx0 = Math.toRadians(west) * R
            val mx1 = Math.toRadians(east) * R
            val my0 = mercY(south)
            val my1 = mercY(north)
            // The step is projected metres per pixel, and rows reuse it, so h is the projected
            // height divided by the step, never below 1. For example, west -180, east 180 and w
            // 256 give about 156543.
            val step = (mx1 - mx0) / w
            val h = max(1, ((my1 - my0) / step).toInt())
            // Ground size is taken at the arithmetic mean of south and north, so it holds only
            // near the box's middle latitude.
            val meters = step * cos(Math.toRadians((south + north) / 2.0))
            return Target(w, h, meters) { px, py, out ->
                val my = my1 - py * step
                out[0] = Math.toDegrees(2.0 * atan(exp(my / R)) - PI / 2.0)
                out[1] = Math.toDegrees((mx0 + px * step) / R)
            }
        }

        fun xyz(z: Int, x: Int, y: Int, size: Int = 256, margin: Int = 0): Target {
            val n = 1.shl(z)
            // This is the latitude of the tile's centre row (y + 0.5). With z 0 and size 256, it
            // is 0 and metres per pixel is about 156543.
            val lat = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * (y + 0.5) / n))))
            val meters = 2.0 * PI * R / (size * n) * cos(Math.toRadians(lat))
            // Margin pixels extend each side, and px - margin reaches into neighbouring tiles, so
            // px = margin falls on the tile's west edge.
            val s = size + margin * 2
            return Target(s, s, meters) { px, py, out ->
                out[1] = 360.0 * ((x + (px - margin) / size) / n) - 180.0
                out[0] = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * ((y + (py - margin) / size) / n)))))
            }
        }

        private fun mercY(lat: Double) = R * ln(tan(Math.toRadians(lat) / 2.0 + PI / 4.0))
    }
}
