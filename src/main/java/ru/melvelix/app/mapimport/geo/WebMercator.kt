package ru.melvelix.app.mapimport.geo

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Web Mercator (EPSG:3857) – проекция тайлов.
 * Координаты – в мировых «пикселях» при данном zoom (тайл 256 px).
 */
object WebMercator {

    const val TILE = 256
    /** Предел широты, выше которого проекция обрезана. */
    const val MAX_LAT = 85.05112878

    /** Размер мира в пикселях при zoom: 256 · 2^z. */
    fun worldSize(z: Int): Double = TILE.toDouble() * (1L shl z)

    /**
     * Longitude -180 maps to 0 and +180 to worldSize; at z=0, lon 0 gives 128.
     */
    fun lonToX(lon: Double, z: Int): Double = (lon + 180.0) / 360.0 * worldSize(z)

    fun latToY(lat: Double, z: Int): Double {
        // Clamping keeps tan and 1/cos finite; at ±90° the log would diverge.
        val la = Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT))
        val y = (1.0 - ln(tan(la) + 1.0 / cos(la)) / PI) / 2.0
        return y * worldSize(z)
    }

    fun xToLon(x: Double, z: Int): Double = x / worldSize(z) * 360.0 - 180.0

    fun yToLat(y: Double, z: Int): Double {
        val n = (1.0 - y * 2.0 / worldSize(z)) * PI
        return Math.toDegrees(atan(sinh(n)))
    }

    /** Разрешение карты (м/пиксель) на широте при zoom. */
    fun resolution(lat: Double, z: Int): Double =
        cos(Math.toRadians(lat)) * 4.007501668557849E7 / worldSize(z)

    /** Расстояние между двумя широта/долгота по гаверсинусу, м. */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2); val dP = p2 - p1; val dL = Math.toRadians(lon2 - lon1)
        val a = sin(dP / 2).let { it * it } +
            cos(p1) * cos(p2) * sin(dL / 2) * sin(dL / 2)
        // Rounding can push a slightly past 1, and asin would then return NaN.
        return asin(sqrt(a.coerceIn(0.0, 1.0))) * 1.27420176E7
    }

    /**
     * Rows run 0 until 2^z; at z=3 row 0 becomes 7, and flipping twice restores it.
     */
    fun flipY(y: Int, z: Int): Int = (1 shl z) - 1 - y   // XYZ ↔ TMS
}
