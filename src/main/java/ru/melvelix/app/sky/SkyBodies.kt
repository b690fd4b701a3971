/*
 * Computes apparent geocentric positions of the Sun, Moon and planets for a Julian date. Planets
 * come from orbital elements that drift linearly per century: the elements are solved to a
 * heliocentric ecliptic vector, Earth's vector is subtracted, the result is rotated to right
 * ascension and declination and then passed to SkyMath.precess. The Moon uses its own short
 * trigonometric series in ecliptic longitude and latitude. all() gathers every body into SkyBody
 * records in a fixed order.
 */
package ru.melvelix.app.sky

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** Планеты, Солнце и Луна — геоцентрические экваториальные координаты и расстояние. */
object SkyBodies {

    /** key -> (elements0, rates) — эпоха J2000 + скорости за столетие. */
    private val el: Map<String, Pair<DoubleArray, DoubleArray>> = mapOf(
        // key to (elements0, rates): a, e, ii, L, perih, node
        "mercury" to (doubleArrayOf(0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593)
            to doubleArrayOf(0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081)),
        "venus"   to (doubleArrayOf(0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255)
            to doubleArrayOf(0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418)),
        "earth"   to (doubleArrayOf(1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0)
            to doubleArrayOf(0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0)),
        "mars"    to (doubleArrayOf(1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891)
            to doubleArrayOf(0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343)),
        "jupiter" to (doubleArrayOf(5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909)
            to doubleArrayOf(-0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106)),
        "saturn"  to (doubleArrayOf(9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448)
            to doubleArrayOf(-0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794)),
        "uranus"  to (doubleArrayOf(19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.95427630, 74.01692503)
            to doubleArrayOf(-0.00196176, -0.00004397, -0.00242939, 428.48202785, 0.40805281, 0.04240589)),
        "neptune" to (doubleArrayOf(30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574)
            to doubleArrayOf(0.00026291, 0.00005105, 0.00035372, 218.45945325, -0.32241464, -0.00508664)),
    )

    /**
     * Each entry pairs key, display name and symbol with a colour int, and the list order is the
     * order all() returns.
     */
    private val order = listOf(
        Triple("sun", "Солнце", "☉") to -11713,
        Triple("moon", "Луна", "☾") to -1513232,
        Triple("mercury", "Меркурий", "☿") to -4673368,
        Triple("venus", "Венера", "♀") to -3647,
        Triple("mars", "Марс", "♂") to -34227,
        Triple("jupiter", "Юпитер", "♃") to -998262,
        Triple("saturn", "Сатурн", "♄") to -1518438,
        Triple("uranus", "Уран", "♅") to -6298656,
        Triple("neptune", "Нептун", "♆") to -8413953,
    )

    /**
     * "moon" is routed to the series and every other key, "sun" included, goes to planet(). Only
     * the Moon's distance is labelled in kilometres.
     */
    fun all(jd: Double): List<SkyBody> = order.map { (meta, color) ->
        val (key, name, sym) = meta
        val (ra, dec, dist) = if (key == "moon") moon(jd) else planet(key, jd)
        SkyBody(key, name, sym, color, ra, dec, dist, if (key == "moon") "км" else "а. е.")
    }

    // --- помощники ------------------------------------------------------------------

    private fun helio(key: String, jd: Double): DoubleArray {
        val (e0, rates) = el.getValue(key)
        // Julian centuries from the epoch used by the elements. Each element then moves by rate ×
        // t.
        val t = (jd - 2451545.0) / 36525.0
        val e = DoubleArray(6) { e0[it] + rates[it] * t }
        val a = e[0]; val ecc = e[1]
        // The angle w is perihelion minus node, and M is mean longitude minus perihelion. Kotlin's
        // % may leave M negative, which the sine and cosine below accept.
        val I = Math.toRadians(e[2]); val w = Math.toRadians(e[4] - e[5]); val node = Math.toRadians(e[5])
        val M = Math.toRadians((e[3] - e[4]) % 360.0)
        // Newton's method is applied to E − e·sin E = M, starting from M + e·sin M, for ten passes
        // at most.
        var E = M + ecc * sin(M)
        repeat(10) {
            val dE = (M - (E - ecc * sin(E))) / (1.0 - ecc * cos(E))
            E += dE; if (abs(dE) < 1e-12) return@repeat
        }
        // Position in the orbital plane, with x towards perihelion and a in AU.
        val xs = a * (cos(E) - ecc); val ys = a * sqrt(1.0 - ecc * ecc) * sin(E)
        val cw = cos(w); val sw = sin(w); val cO = cos(node); val sO = sin(node); val cI = cos(I); val sI = sin(I)
        // Rotates the orbital-plane point through w, inclination and node into ecliptic x, y, z.
        return doubleArrayOf(
            (cw * cO - sw * sO * cI) * xs + (-sw * cO - cw * sO * cI) * ys,
            (cw * sO + sw * cO * cI) * xs + (-sw * sO + cw * cO * cI) * ys,
            (sw * sI) * xs + (cw * sI) * ys,
        )
    }

    /** Эклиптические (x, y, z AU) -> экваториальные (ra, dec, rho). */
    private fun eclToRadec(x0: Double, y0: Double, z0: Double): Triple<Double, Double, Double> {
        // Rotates about the x axis by a fixed obliquity, whereas moon() takes the obliquity from
        // SkyMath for the given date.
        val eps = Math.toRadians(23.43928)
        val y = y0 * cos(eps) - z0 * sin(eps)
        val z = y0 * sin(eps) + z0 * cos(eps)
        // Distance uses the unrotated vector, whose length is unchanged by the rotation.
        return Triple(SkyMath.norm360(Math.toDegrees(atan2(y, x0))),
            Math.toDegrees(atan2(z, sqrt(x0 * x0 + y * y))),
            sqrt(x0 * x0 + y0 * y0 + z0 * z0))
    }

    private fun planet(key: String, jd: Double): Triple<Double, Double, Double> {
        // Earth's position is fixed at jd, while the target body is recomputed at earlier times
        // below.
        val earth = helio("earth", jd)
        val (ra, dec, dist) = if (key == "sun") {
            // Earth to Sun is the negated Earth vector, so helio() is never called with "sun",
            // which el lacks.
            eclToRadec(-earth[0], -earth[1], -earth[2])
        } else {
            var tau = 0.0
            var g = doubleArrayOf(0.0, 0.0, 0.0)
            // The first pass uses tau 0. The second re-evaluates the body at jd − tau, where tau
            // scales the geocentric distance from the first pass, and the returned vector comes
            // from that second pass.
            repeat(2) {
                val p = helio(key, jd - tau)
                g = doubleArrayOf(p[0] - earth[0], p[1] - earth[1], p[2] - earth[2])
                tau = 0.0057755183 * sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2])
            }
            eclToRadec(g[0], g[1], g[2])
        }
        // ra/dec переводятся на эпоху наблюдения
        val (pra, pdec) = SkyMath.precess(ra, dec, jd)
        // Precession alters only the angles, so distance passes through unchanged.
        return Triple(pra, pdec, dist)
    }

    /**
     * Both helpers take degrees, so the fast-growing series arguments below need no wrapping to
     * 0–360.
     */
    private fun sinD(d: Double) = sin(Math.toRadians(d))
    private fun cosD(d: Double) = cos(Math.toRadians(d))

    /** Луна (сокращённые ряды) -> (ra, dec, dist_km). */
    private fun moon(jd: Double): Triple<Double, Double, Double> {
        val t = (jd - 2451545.0) / 36525.0
        // Each argument is in degrees and grows linearly with t.
        val anomaly = 135.0 + 477198.87 * t
        val evection = 259.3 - 413335.36 * t
        val variation = 235.7 + 890534.22 * t
        val doubleAnomaly = 269.9 + 954397.74 * t
        // Ecliptic longitude in degrees, made of a mean term plus periodic corrections.
        val lambda = 218.32 + 481267.881 * t + 6.29 * sinD(anomaly) - 1.27 * sinD(evection) +
            0.66 * sinD(variation) + 0.21 * sinD(doubleAnomaly) - 0.19 * sinD(357.5 + 35999.05 * t) -
            0.11 * sinD(186.5 + 966404.03 * t)
        // Ecliptic latitude in degrees.
        val beta = 5.13 * sinD(93.3 + 483202.02 * t) + 0.28 * sinD(228.2 + 960400.89 * t) -
            0.28 * sinD(318.3 + 6003.15 * t) - 0.17 * sinD(217.6 - 407332.21 * t)
        // горизонтальный параллакс, градусы
        val parallax = 0.9508 + 0.0518 * cosD(anomaly) + 0.0095 * cosD(evection) +
            0.0078 * cosD(variation) + 0.0028 * cosD(doubleAnomaly)
        val epsR = Math.toRadians(SkyMath.obliquity(jd))
        val lamR = Math.toRadians(lambda); val betaR = Math.toRadians(beta)
        // Converts ecliptic longitude and latitude to right ascension and declination using the
        // obliquity of date.
        val rap = atan2(sin(lamR) * cos(epsR) - tan(betaR) * sin(epsR), cos(lamR))
        val dep = asin(sin(betaR) * cos(epsR) + cos(betaR) * sin(epsR) * sin(lamR))
        // Distance in km is a constant divided by sin(parallax). The mean parallax of 0.9508°
        // alone gives about 384 360 km.
        return Triple(SkyMath.norm360(Math.toDegrees(rap)), Math.toDegrees(dep), 6378.14 / sin(Math.toRadians(parallax)))
    }
}
