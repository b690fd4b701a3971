/*
 * Converts geodetic latitude and longitude between this datum and WGS84 by way of Earth-centred
 * Cartesian coordinates (ECEF). toWgs84 places the point on this datum's ellipsoid at height zero,
 * applies a small-angle seven-parameter shift, rotation and scale, and reads the result back on
 * the WGS84 ellipsoid; fromWgs84 runs the same chain backwards. A datum built on the WGS84
 * ellipsoid instance with all parameters zero skips the arithmetic. Every out array receives
 * latitude in [0] and longitude in [1], in degrees.
 */
package ru.melvelix.app.mapimport.geo

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Геодезическая основа: эллипсоид, семипараметрическая связь к WGS84
 * (повороты в угловых секундах, масштаб в ppm) и пара функций
 * «геодез. → ECEF» / обратно.
 */
class Datum(
    val name: String,
    val ellipsoid: Ellipsoid,
    private val dx: Double = 0.0,
    private val dy: Double = 0.0,
    private val dz: Double = 0.0,
    rxSec: Double = 0.0,
    rySec: Double = 0.0,
    rzSec: Double = 0.0,
    ppm: Double = 0.0,
) {
    /**
     * Arc seconds become radians once, at construction. For SK42, 0.82″ gives about 3.98e-6 rad.
     */
    private val rx = sec(rxSec)
    private val ry = sec(rySec)
    private val rz = sec(rzSec)
    /**
     * For SK42, -0.12 ppm gives -1.2e-7, so the factor k below is 0.99999988.
     */
    private val scale = ppm * 1e-6

    /** При идентичности WGS84 дешёвое тождество вместо матричной арифметики. */
    val isWgs84: Boolean =
        ellipsoid === Ellipsoid.WGS84 && dx == 0.0 && dy == 0.0 && dz == 0.0 &&
            rx == 0.0 && ry == 0.0 && rz == 0.0 && scale == 0.0

    /** Геодезические градусы этой основы → геодезические градусы WGS84. */
    fun toWgs84(lat: Double, lon: Double, out: DoubleArray) {
        if (isWgs84) { out[0] = lat; out[1] = lon; return }
        val xyz = DoubleArray(3)
        toEcef(ellipsoid, lat, lon, xyz)
        val x = xyz[0]; val y = xyz[1]; val z = xyz[2]
        val k = 1.0 + scale
        // The rotation matrix uses small-angle terms (sin ≈ angle, cos ≈ 1). The vector is rotated
        // and scaled first, then shifted.
        xyz[0] = dx + k * (x - rz * y + ry * z)
        xyz[1] = dy + k * (rz * x + y - rx * z)
        xyz[2] = dz + k * (-ry * x + rx * y + z)
        fromEcef(Ellipsoid.WGS84, xyz, out)
    }

    /** Геодезические градусы WGS84 → геодезические градусы этой основы (обратная). */
    fun fromWgs84(lat: Double, lon: Double, out: DoubleArray) {
        if (isWgs84) { out[0] = lat; out[1] = lon; return }
        val xyz = DoubleArray(3)
        toEcef(Ellipsoid.WGS84, lat, lon, xyz)
        // The shift is removed first, then the scale is divided out. The transposed small-angle
        // rotation follows. It undoes the forward rotation only to second order in the angles, so
        // a round trip differs by a tiny residual.
        val x = xyz[0] - dx; val y = xyz[1] - dy; val z = xyz[2] - dz
        val k = 1.0 / (1.0 + scale)
        xyz[0] = k * (x + rz * y - ry * z)
        xyz[1] = k * (-rz * x + y + rx * z)
        xyz[2] = k * (ry * x - rx * y + z)
        fromEcef(ellipsoid, xyz, out)
    }

    companion object {
        val WGS84: Datum = Datum("WGS 84", Ellipsoid.WGS84)

        /** СК-42: эллипсоид Красовского и семь параметров связи с WGS84. */
        val SK42: Datum = Datum(
            "Pulkovo 1942", Ellipsoid.KRASSOVSKY,
            dx = 23.92, dy = -141.27, dz = -80.9,
            rxSec = 0.0, rySec = 0.35, rzSec = 0.82, ppm = -0.12,
        )

        /**
         * Seconds are divided by 3600 to get degrees, then converted to radians.
         */
        private fun sec(v: Double): Double = Math.toRadians(v / 3600.0)

        /** Геодезические градусы + высота 0 → ECEF в метрах. */
        fun toEcef(el: Ellipsoid, latDeg: Double, lonDeg: Double, out: DoubleArray) {
            val lat = Math.toRadians(latDeg)
            val lon = Math.toRadians(lonDeg)
            val sinLat = sin(lat)
            // n is the prime-vertical radius of curvature; at the equator it equals a. Height is
            // taken as zero, so no h term is added to any coordinate.
            val n = el.a / sqrt(1.0 - el.e2 * sinLat * sinLat)
            out[0] = n * cos(lat) * cos(lon)
            out[1] = n * cos(lat) * sin(lon)
            out[2] = n * (1.0 - el.e2) * sinLat
        }

        /** ECEF → геодезические градусы; широта по замкнутой приближённой формуле. */
        fun fromEcef(el: Ellipsoid, xyz: DoubleArray, out: DoubleArray) {
            val x = xyz[0]; val y = xyz[1]; val z = xyz[2]
            val a2 = el.a * el.a
            val b2 = el.b * el.b
            // This is the second eccentricity squared, used in Bowring's single-step latitude
            // formula. No iteration follows and height is not returned.
            val epep = (a2 - b2) / b2
            val p = sqrt(x * x + y * y)
            val theta = atan2(el.a * z, el.b * p)
            val st = sin(theta); val ct = cos(theta)
            // At a pole p = 0, so theta is ±90°, ct = 0 and the latitude comes out as exactly
            // ±90°.
            val lat = atan2(
                z + epep * el.b * st * st * st,
                p - el.e2 * el.a * ct * ct * ct,
            )
            out[0] = Math.toDegrees(lat)
            // atan2 keeps longitude within -180..180. At a pole, x = y = 0 gives 0.
            out[1] = Math.toDegrees(atan2(y, x))
        }
    }
}
