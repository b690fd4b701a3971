package ru.melvelix.app.mapimport.geo

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

/**
 * Нормальная проекция Меркатора на эллипсоиде с масштабом [k0],
 * ложным восточным [fe] и северным [fn] смещениями.
 */
internal class Mercator(
    private val el: Ellipsoid,
    lon0Deg: Double,
    private val k0: Double,
    private val fe: Double,
    private val fn: Double,
) : Projection {
    private val lon0 = Math.toRadians(lon0Deg)
    /**
     * Ellipsoid eccentricity e, the square root of e2.
     */
    private val eccentricity = kotlin.math.sqrt(el.e2)

    override fun forward(lat: Double, lon: Double, out: DoubleArray) {
        // Широту зажимаем, чтобы у полюсов логарифм не уходил в бесконечность.
        val latRad = Math.toRadians(lat.coerceIn(-89.5, 89.5))
        val dLon = Math.toRadians(lon) - lon0
        val e = eccentricity
        val eSinLat = e * sin(latRad)

        // The equator is scaled by k0.
        val k = k0 * el.a
        out[0] = fe + k * dLon
        out[1] = fn +
            k * ln(tan(PI / 4 + latRad / 2) * ((1 - eSinLat) / (1 + eSinLat)).pow(e / 2))
    }

    override fun inverse(x: Double, y: Double, out: DoubleArray) {
        val k = k0 * el.a
        val e = eccentricity
        val ex = x - fe

        // Начальное приближение по сфере, геодезическую широту уточняем итерацией.
        val t = kotlin.math.exp(-(y - fn) / k)
        var latRad = PI / 2 - 2 * atan(t)
        // A fixed 8 iterations with no convergence test. The small e makes each step shrink the
        // error quickly.
        repeat(8) {
            val eSinLat = e * sin(latRad)
            latRad = PI / 2 - 2 * atan(t * ((1 - eSinLat) / (1 + eSinLat)).pow(e / 2))
        }

        out[0] = Math.toDegrees(latRad)
        out[1] = Math.toDegrees(lon0 + ex / k)
    }
}
