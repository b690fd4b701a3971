package ru.melvelix.app.sky

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sign
import kotlin.math.sin

/** Чистые астрономические функции. Время везде — Julian Date. */
object SkyMath {

    /**
     * Julian Date of the Unix epoch, so unixMs = 0 maps to 2440587.5.
     */
    const val JD_UNIX = 2_440_587.5
    const val JD_J2000 = 2_451_545.0
    /** Поворот неба, градусы в секунду. */
    const val ROTATION_DEG_PER_SEC = 0.004178074622295023

    /** Юлианская дата по unix-миллисекундам. */
    fun julianDate(unixMs: Long): Double = JD_UNIX + unixMs / 86_400_000.0

    /** Нормализация в [0, 360). */
    fun norm360(deg: Double): Double {
        val r = deg % 360.0
        // Kotlin % keeps the dividend's sign, so -30.0 % 360 gives -30.0, which is shifted to
        // 330.0.
        return if (r == 0.0 || sign(r) == sign(360.0)) r else r + 360.0
    }

    /** Нормализация долготы в (-180, 180]. */
    fun normLon(lon: Double): Double {
        val n = norm360(lon)
        // 190 becomes -170; exactly 180 stays 180.
        return if (n > 180.0) n - 360.0 else n
    }

    /** Среднее звёздное время по Гринвичу, градусы. */
    fun gmst(jd: Double): Double {
        val d = jd - JD_J2000
        val t = d / 36525.0
        // целые сутки сводятся по модулю 360 отдельно от доли суток
        val whole = floor(d) * 360.98564736629 % 360.0
        // Same negative-remainder shift as norm360, needed for dates before J2000.
        var theta = 280.46061837 + (if (whole != 0.0 && sign(whole) != sign(360.0)) whole + 360.0 else whole)
        theta += 360.98564736629 * (d - floor(d))
        theta += 0.000387933 * t * t
        theta -= t * t * t / 38_710_000.0
        return norm360(theta)
    }

    /** Истинное наклонение эклиптики (среднее плюс нутация), градусы. */
    fun obliquity(jd: Double): Double {
        val t = (jd - JD_J2000) / 36525.0
        val omega = Math.toRadians(125.04452 - 1934.136261 * t)
        val l0 = Math.toRadians(280.4665 + 36000.7698 * t)
        val p = Math.toRadians(218.3165 + 481267.8813 * t)
        // 23.4333... is 23°26'; the arcsecond terms are added on top, and the cosine terms are
        // nutation in arcseconds.
        return (21.448 - 46.815 * t - 0.00059 * t * t + 0.001813 * t * t * t) / 3600.0 + 23.433333333333334 +
            (9.20 * cos(omega) + 0.57 * cos(2 * l0) + 0.10 * cos(2 * p) - 0.09 * cos(2 * omega)) / 3600.0
    }

    /**
     * Истинное звёздное время по Гринвичу, градусы: GMST + уравнение равноденствий.
     */
    fun gast(jd: Double): Double {
        val t = (jd - JD_J2000) / 36525.0
        val omega = Math.toRadians(125.04452 - 1934.136261 * t + 0.0020708 * t * t + t * t * t / 450_000.0)
        val l0 = Math.toRadians(280.4665 + 36000.7698 * t)
        val p = Math.toRadians(218.3165 + 481267.8813 * t)
        val dPsi = -17.20 * sin(omega) - 1.32 * sin(2 * l0) - 0.23 * sin(2 * p) + 0.21 * sin(2 * omega)
        val eps = (21.448 - 46.815 * t - 0.00059 * t * t + 0.001813 * t * t * t) / 3600.0 + 23.433333333333334 +
            (9.20 * cos(omega) + 0.57 * cos(2 * l0) + 0.10 * cos(2 * p) - 0.09 * cos(2 * omega)) / 3600.0
        // dPsi is in arcseconds, so /3600 gives degrees; the correction stays within about
        // ±0.005°.
        return norm360(gmst(jd) + (dPsi / 3600.0) * cos(Math.toRadians(eps)))
    }

    private fun precessAsec(sec: Double) = Math.toRadians(sec / 3600.0)

    /**
     * Прецессия экваториальных координат от J2000 (пары ra0/dec0, градусы) к дате jd.
     * T — юлианские века от J2000, возвращает (ra, dec), градусы.
     */
    fun precess(ra0: Double, dec0: Double, jd: Double): Pair<Double, Double> {
        val t = (jd - JD_J2000) / 36525.0
        // Angles are polynomials in arcseconds; precessAsec turns them into radians.
        val zeta = precessAsec(2306.2181 * t + 0.30188 * t * t + 0.017998 * t * t * t)
        val z = precessAsec(2306.2181 * t + 1.09468 * t * t + 0.018203 * t * t * t)
        val theta = precessAsec(2004.3109 * t - 0.42665 * t * t - 0.041833 * t * t * t)

        val a = Math.toRadians(ra0)
        val d = Math.toRadians(dec0)
        val cosD = cos(d)
        val x = cosD * sin(a + zeta)
        val y = cos(theta) * cosD * cos(a + zeta) - sin(theta) * sin(d)
        val zv = sin(theta) * cosD * cos(a + zeta) + cos(theta) * sin(d)

        // The clamp keeps rounding just past ±1 from making asin return NaN.
        return norm360(Math.toDegrees(atan2(x, y) + z)) to
            Math.toDegrees(asin(zv.coerceIn(-1.0, 1.0)))
    }

    /**
     * Собственное движение от J2000 до эпохи. pmRa — μα₀·cosδ, pmDec — μδ в mas/год.
     * pmRa делится на cos δ; у полюса cos δ ограничен снизу 1e-9.
     */
    fun properMotion(ra: Double, dec: Double, pmRa: Double, pmDec: Double, years: Double): Pair<Double, Double> {
        val cosD = cos(Math.toRadians(dec))
        // mas/year × years / 3,600,000 gives degrees, so 1000 mas/yr over 10 years is 10″, about
        // 0.00278°.
        val dRa = pmRa / (if (abs(cosD) < 1e-9) 1e-9 else cosD) * years / 3_600_000.0
        val dDec = pmDec * years / 3_600_000.0
        // Declination is clamped to [-90, 90] rather than carried over the pole.
        return norm360(ra + dRa) to (dec + dDec).coerceIn(-90.0, 90.0)
    }
}
