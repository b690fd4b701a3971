package ru.melvelix.app.nebosvod

import kotlin.math.cos
import kotlin.math.sin

import ru.melvelix.app.sky.SkyBodies
import ru.melvelix.app.sky.SkyMath

/**
 * Солнце и Луна над точкой — положение, фаза Луны, восход/закат и конец
 * гражданских сумерек.
 * Координаты тел берутся из package ru.melvelix.app.sky.
 *   • высота/азимут — стандартная экватор→горизонт через GAST;
 *   • освещённая доля диска Луны — (1−cos ψ)/2 по угловому расстоянию Луна−Солнце.
 * Время восхода, заката и конца гражданских сумерек ищется перебором с шагом
 * 10 минут пересечения граничной высоты (−0.833° Солнце, +0.125° Луна,
 * −6° конец сумерек) и уточняется делением отрезка пополам.
 * Чисто, без Android-зависимостей.
 */
object SunMoon {

    data class AltAz(val alt: Double, val az: Double)

    data class Sky(
        val sun: AltAz,
        val moon: AltAz,
        val moonLit: Double,        // визуальная освещённость диска 0..1
        val moonWaxing: Boolean,    // растущая ли Луна
        // Ближайшие события после момента расчёта; null, если события
        // нет в окне поиска (например, полярный день/ночь).
        val sunrise: Long?,
        val sunset: Long?,
        val duskEnd: Long?,         // конец гражданских сумерек (−6°)
        val moonrise: Long?,
        val moonset: Long?,
    ) {
        /**
         * At exactly SUN_HORIZON the sun counts as down, and so does any twilight below it.
         */
        val sunUp get() = sun.alt > SUN_HORIZON
    }

    /** Видимый горизонт Солнца при рефракции (официальный угол восхода). */
    const val SUN_HORIZON = -0.833
    /** Горизонт Луны с рефракцией и видимым параллаксом. */
    const val MOON_HORIZON = 0.125
    /** Конец гражданских сумерек. */
    const val CIVIL_TWILIGHT = -6.0

    /** Высота/азимут точки неба (RA/Dec) над (lat,lon) в момент jd. */
    fun altAz(ra: Double, dec: Double, lat: Double, lon: Double, jd: Double): AltAz {
        // This is the hour angle; lon is added to GAST, so longitude must be east-positive.
        val H = Math.toRadians(SkyMath.gast(jd) + lon - ra)
        val d = Math.toRadians(dec)
        val p = Math.toRadians(lat)
        // Rounding can push the sine slightly past ±1, which would make asin return NaN.
        val alt = Math.asin((sin(p) * sin(d) + cos(p) * cos(d) * cos(H)).coerceIn(-1.0, 1.0))
        val az = Math.atan2(-cos(d) * sin(H), cos(p) * sin(d) - sin(p) * cos(d) * cos(H))
        // atan2 returns −180..180; adding 360 and taking the remainder maps, for example, −90 to
        // 270.
        return AltAz(Math.toDegrees(alt), (Math.toDegrees(az) + 360) % 360)
    }

    /** Высота тела с ключом [key] над (lat,lon) в момент ms (градусы). */
    fun altitude(key: String, lat: Double, lon: Double, ms: Long): Double {
        val jd  = SkyMath.julianDate(ms)
        // Throws if no body has this key; sky() passes only "sun" and "moon".
        val b   = SkyBodies.all(jd).first { it.key == key }   // sun или moon
        return altAz(b.ra, b.dec, lat, lon, jd).alt
    }

    /** Первое событие пересечения высотой [h0] начиная с fromMs (шаг 10 мин + дробление). */
    fun next(lat: Double, lon: Double, fromMs: Long, key: String, h0: Double, rising: Boolean): Long? {
        val step = 10 * 60_000L
        var prev = fromMs; var pv = altitude(key, lat, lon, prev) - h0
        for (i in 1..156) {                                  // до ~26 часов вперёд
            val t = fromMs + i * step
            val v = altitude(key, lat, lon, t) - h0
            // Zero counts as above the boundary: rising needs a negative then non-negative value,
            // setting the reverse.
            if (if (rising) pv < 0 && v >= 0 else pv >= 0 && v < 0) {
                // дробление отрезка пополам до точности в 1 секунду
                var lo = prev; var hi = t
                while (hi - lo > 1000) {
                    val mid = (lo + hi) / 2
                    val mv = altitude(key, lat, lon, mid) - h0
                    // Moving lo only while it stays on the starting side keeps the crossing
                    // between lo and hi at every step.
                    if ((mv < 0) == (pv < 0)) { lo = mid; pv = mv } else hi = mid
                }
                // The interval is at most one second here, so the midpoint is within half a second
                // of it.
                return (lo + hi) / 2
            }
            prev = t; pv = v
        }
        return null     // в окне поиска пересечения нет
    }

    /** Угловое расстояние между двумя точками сферы (градусы). */
    fun angle(ra1: Double, dec1: Double, ra2: Double, dec2: Double): Double {
        val a1 = Math.toRadians(ra1); val a2 = Math.toRadians(ra2)
        val d1 = Math.toRadians(dec1); val d2 = Math.toRadians(dec2)
        val c = sin(d1) * sin(d2) + cos(d1) * cos(d2) * cos(a1 - a2)
        return Math.toDegrees(Math.acos(c.coerceIn(-1.0, 1.0)))
    }

    fun sky(lat: Double, lon: Double, nowMs: Long): Sky {
        val jd = SkyMath.julianDate(nowMs)
        val bodies = SkyBodies.all(jd)
        val sun  = bodies.first { it.key == "sun" }
        val moon = bodies.first { it.key == "moon" }
        // Освещённая доля диска по угловому расстоянию Луна−Солнце: (1−cos ψ)/2.
        // Луна считается растущей, пока её прямое восхождение опережает
        // солнечное менее чем на 180°.
        val cPsi = Math.toDegrees(Math.acos((sin(Math.toRadians(sun.dec)) * sin(Math.toRadians(moon.dec)) +
            cos(Math.toRadians(sun.dec)) * cos(Math.toRadians(moon.dec)) *
            cos(Math.toRadians(sun.ra - moon.ra))).coerceIn(-1.0, 1.0)))   // только для moonLit
        // ψ = 0° gives 0, ψ = 90° gives 0.5, and ψ = 180° gives 1.
        val moonLit = (1 - cos(Math.toRadians(cPsi))) / 2
        // Kotlin % keeps the sign, so −30 stays −30, then becomes 330 after adding 360 and
        // reducing again.
        val moonAngle = ((moon.ra - sun.ra) % 360 + 360) % 360
        val phaseWaxing = moonAngle < 180
        return Sky(
            sun  = altAz(sun.ra, sun.dec, lat, lon, jd),
            moon = altAz(moon.ra, moon.dec, lat, lon, jd),
            moonLit = moonLit,
            moonWaxing = phaseWaxing,
            sunrise  = next(lat, lon, nowMs, "sun", SUN_HORIZON, rising = true),
            sunset   = next(lat, lon, nowMs, "sun", SUN_HORIZON, rising = false),
            duskEnd  = next(lat, lon, nowMs, "sun", CIVIL_TWILIGHT, rising = false),
            moonrise = next(lat, lon, nowMs, "moon", MOON_HORIZON, rising = true),
            moonset  = next(lat, lon, nowMs, "moon", MOON_HORIZON, rising = false),
        )
    }

    fun phaseWord(lit: Double, waxing: Boolean): String = when {
        lit < 0.03 -> "новолуние"
        lit > 0.97 -> "полнолуние"
        // Reached only for lit between 0.03 and 0.97; both range bounds are inclusive.
        lit in 0.45..0.55 -> if (waxing) "первая четверть" else "последняя четверть"
        else -> if (waxing) "растущая" else "убывающая"
    }
}
