/*
 * Converts geodetic latitude and longitude in degrees to projected easting and northing, and back
 * again, using truncated series on the given ellipsoid. The constructor converts the origin to
 * radians and precomputes the second eccentricity and the meridian arc at the origin latitude.
 * Both directions share these values. Results go into a caller-supplied array that needs at least
 * two slots.
 */
package ru.melvelix.app.mapimport.geo

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Поперечная проекция Меркатора (Гаусса–Крюгера) на рядах: прямое и обратное преобразование.
 */
class TransverseMercator(
    private val el: Ellipsoid,
    lat0Deg: Double,
    lon0Deg: Double,
    private val k0: Double,
    private val fe: Double,
    private val fn: Double,
) : Projection {

    private val lat0 = Math.toRadians(lat0Deg)
    private val lon0 = Math.toRadians(lon0Deg)
    private val e2 = el.e2
    /**
     * Second eccentricity squared, e2/(1 − e2). Both series use it.
     */
    private val ep2 = e2 / (1 - e2)
    /**
     * Meridian arc at the origin latitude. forward subtracts it and inverse adds it back, so
     * northing is measured from lat0. For lat0 = 0 it is 0.
     */
    private val m0 = meridian(lat0)

    /**
     * Arc length from the equator to phi (in radians), as a series in e2 cut after the e2³ terms.
     * It returns 0 at phi = 0 and is odd in phi, so southern latitudes give negative arcs.
     */
    private fun meridian(phi: Double): Double =
        el.a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi -
            (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * sin(2 * phi) +
            (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * sin(4 * phi) -
            (35 * e2 * e2 * e2 / 3072) * sin(6 * phi))

    override fun forward(lat: Double, lon: Double, out: DoubleArray) {
        val phi = Math.toRadians(lat); val lam = Math.toRadians(lon)
        val sinP = sin(phi); val cosP = cos(phi); val tanP = tan(phi)
        val n = el.a / sqrt(1 - e2 * sinP * sinP)
        val t = tanP * tanP
        val c = ep2 * cosP * cosP
        // Longitude offset from the central meridian, scaled by cos phi. Both outputs are power
        // series in this value.
        val aa = (lam - lon0) * cosP
        val m = meridian(phi)
        out[0] = fe + k0 * n * (aa + (1 - t + c) * aa * aa * aa / 6 +
            (5 - 18 * t + t * t + 72 * c - 58 * ep2) * aa * aa * aa * aa * aa / 120)
        out[1] = fn + k0 * (m - m0 + n * tanP * (aa * aa / 2 +
            (5 - t + 9 * c + 4 * c * c) * aa * aa * aa * aa / 24 +
            (61 - 58 * t + t * t + 600 * c - 330 * ep2) * aa * aa * aa * aa * aa * aa / 720))
    }

    override fun inverse(x: Double, y: Double, out: DoubleArray) {
        val e4 = e2 * e2
        // Rectifying latitude: the target arc m0 + (y − fn)/k0 divided by the leading coefficient
        // of meridian().
        val mu = (m0 + (y - fn) / k0) / (el.a * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e2 * e4 / 256))
        val e1 = (1 - sqrt(1 - e2)) / (1 + sqrt(1 - e2))
        // Footpoint latitude, the latitude whose meridian arc matches the target. The corrections
        // below start from it.
        val phi1 = mu + (3 * e1 / 2 - 27 * e1.pow(3) / 32) * sin(2 * mu) +
            (21 * e1 * e1 / 16 - 55 * e1.pow(4) / 32) * sin(4 * mu) +
            (151 * e1.pow(3) / 96) * sin(6 * mu) +
            (1097 * e1.pow(4) / 512) * sin(8 * mu)
        val sinP = sin(phi1); val cosP = cos(phi1); val tanP = tan(phi1)
        val c1 = ep2 * cosP * cosP
        val t1 = tanP * tanP
        val n1 = el.a / sqrt(1 - e2 * sinP * sinP)
        val r1 = el.a * (1 - e2) / (1 - e2 * sinP * sinP).pow(1.5)
        // At x = fe, dd is 0, so the result is exactly lat = phi1 and lon = lon0.
        val dd = (x - fe) / (n1 * k0)
        val lat = phi1 - (n1 * tanP / r1) * (dd * dd / 2 -
            (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * dd * dd * dd * dd / 24 +
            (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * dd * dd * dd * dd * dd * dd / 720)
        val lon = lon0 + (dd - (1 + 2 * t1 + c1) * dd * dd * dd / 6 +
            (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * dd * dd * dd * dd * dd / 120) / cosP
        out[0] = Math.toDegrees(lat); out[1] = Math.toDegrees(lon)
    }

    /**
     * The central meridian is −183 + 6·zone, so zone 1 gives −177° and zone 31 gives 3°. The zone
     * number is not range-checked.
     */
    companion object {
        /** UTM: k0 0.9996, ложный восточный 500 000, ложный северный 0 (север) или 10 000 000 (юг). */
        fun utm(el: Ellipsoid, zone: Int, north: Boolean) = TransverseMercator(
            el, 0.0, -183.0 + 6 * zone, 0.9996, 500_000.0, if (north) 0.0 else 10_000_000.0,
        )
    }
}
