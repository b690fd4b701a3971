/*
 * Provides spherical geometry for following a polyline stored as parallel latitude and longitude
 * arrays: distance, bearing, text formatting, prefix lengths, projecting a position onto the line,
 * and coordinate parsing. cumulative builds the length array that snap and pointAt index into, so
 * all three arrays must have equal size and refer to the same points. snap measures in a local
 * flat approximation but reports alongM on the cum scale, which pointAt turns back into a
 * coordinate.
 */
package ru.melvelix.app.nav

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Геометрия WGS84: расстояние (гаверсинус), азимут, snap, форматирование. */
object NavGeo {
    /**
     * Mean Earth radius, so every distance here is in metres.
     */
    private const val R = 6371000.0

    private fun rad(d: Double) = d * PI / 180
    private fun deg(r: Double) = r * 180 / PI

    /**
     * Haversine: a is the squared half-chord, the atan2 form gives the central angle, and
     * multiplying by R gives metres.
     */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = rad(lat2 - lat1)
        val dLon = rad(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(rad(lat1)) * cos(rad(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * R * atan2(sqrt(a), sqrt(1 - a))
    }

    /**
     * Initial bearing in degrees clockwise from north; atan2 gives −180..180, so adding 360 and
     * taking mod 360 maps −90 to 270.
     */
    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLon = rad(lon2 - lon1)
        val y = sin(dLon) * cos(rad(lat2))
        val x = cos(rad(lat1)) * sin(rad(lat2)) -
            sin(rad(lat1)) * cos(rad(lat2)) * cos(dLon)
        return (deg(atan2(y, x)) + 360) % 360
    }

    /** Кратчайшая разница углов в ±180 — для определения лево/право. */
    fun angleDiff(a: Double, b: Double) = (a - b + 540) % 360 - 180

    private val CARD = listOf("С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ")
    /**
     * Each 45° sector is centred on its direction: b=350 gives (350+360)/45+0.5=16.28, toInt 16,
     * mod 8 is 0, so С; normalising first keeps negative bearings in range.
     */
    fun cardinal(b: Double): String = CARD[((((b % 360) + 360) / 45) + 0.5).toInt() % 8]

    /**
     * Precision drops with size: 456 m gives 460 м, and 12345 m gives 12,3 км with a comma.
     */
    fun fmtDist(m: Double): String = when {
        m < 100 -> "${m.roundToInt()} м"
        m < 1000 -> "${((m / 10).roundToInt()) * 10} м"
        m < 100_000 -> "%.1f км".format(m / 1000).replace('.', ',')
        else -> "${(m / 1000).roundToInt()} км"
    }

    /**
     * Minutes are rounded, so 3599 s gives 60 and prints 1 ч 0 мин.
     */
    fun fmtTime(s: Double): String = when {
        s < 60 -> "< 1 мин"
        else -> {
            val min = (s / 60).roundToInt()
            if (min < 60) "$min мин" else "${min / 60} ч ${min % 60} мин"
        }
    }

    /** Префиксные суммы длины по цепочке (cum[0]=0, cum[last]=полная длина). */
    fun cumulative(lats: DoubleArray, lons: DoubleArray): DoubleArray {
        // Zero-filled, so cum[0] stays 0 and an empty input gives an empty array.
        val cum = DoubleArray(lats.size)
        for (i in 1 until lats.size)
            cum[i] = cum[i - 1] + distance(lats[i - 1], lons[i - 1], lats[i], lons[i])
        return cum
    }

    /**
     * seg is the segment's start index, t the 0..1 fraction along it, offM the flat distance to
     * the line, alongM the distance from the line start.
     */
    data class Snap(val seg: Int, val t: Double, val offM: Double, val alongM: Double)

    /**
     * Scans segments from..to−1, each joining points i and i+1, in metres around the query point
     * at the origin; the nearest point is the clamped projection of the origin, and strict < keeps
     * the earlier segment on ties.
     */
    private fun snapScan(
        lat: Double, lons: DoubleArray, lon: Double,
        lats: DoubleArray, cum: DoubleArray, from: Int, to: Int,
    ): Snap {
        /**
         * Sentinel offM lets any segment win; an empty range returns it unchanged.
         */
        var best = Snap(0, 0.0, Double.MAX_VALUE, 0.0)
        // Локальная плоская проекция: метры на градус долготы и широты
        val k = cos(rad(lat)) * 111_320.0
        for (i in from until to) {
            val x1 = (lons[i] - lon) * k
            // Latitude uses a fixed metres-per-degree; longitude uses k, scaled by the query
            // latitude's cosine.
            val y1 = (lats[i] - lat) * 110_540.0
            val x2 = (lons[i + 1] - lon) * k
            val y2 = (lats[i + 1] - lat) * 110_540.0
            val dx = x2 - x1
            val dy = y2 - y1
            val len2 = dx * dx + dy * dy
            // Segment with identical ends: take its start and avoid dividing by zero.
            val tt = if (len2 < 1e-9) 0.0
            else (-(x1 * dx + y1 * dy) / len2).coerceIn(0.0, 1.0)
            val px = x1 + tt * dx
            val py = y1 + tt * dy
            val off = sqrt(px * px + py * py)
            if (off < best.offM) {
                // alongM uses the haversine cum lengths, so pointAt maps it back consistently.
                val segLen = cum[i + 1] - cum[i]
                best = Snap(i, tt, off, cum[i] + segLen * tt)
            }
        }
        return best
    }

    /** Ближайшая точка на ломаной; hint = прошлый сегмент → окно −30/+60. */
    fun snap(
        lat: Double, lon: Double, lats: DoubleArray, lons: DoubleArray,
        cum: DoubleArray, hint: Int = -1,
    ): Snap {
        val n = lats.size - 1
        // No segment exists: offM is the distance to the single point, or 0 when empty.
        if (n < 1) return Snap(0, 0.0, if (lats.size == 1) distance(lat, lon, lats[0], lons[0]) else 0.0, 0.0)
        // Hint 100 on 500 segments scans 70..159 first; a result 80 m off or more falls back to a
        // full scan.
        if (hint >= 0) {
            val s = snapScan(lat, lons, lon, lats, cum, max(0, hint - 30), min(n, hint + 60))
            if (s.offM < 80) return s
        }
        return snapScan(lat, lons, lon, lats, cum, 0, n)
    }

    /** Точка на расстоянии along от старта: (lat, lon). */
    fun pointAt(along: Double, lats: DoubleArray, lons: DoubleArray, cum: DoubleArray): Pair<Double, Double> {
        // Values outside the line clamp to its endpoints.
        if (along <= 0) return lats[0] to lons[0]
        val total = cum[lats.size - 1]
        if (along >= total) return lats[lats.size - 1] to lons[lats.size - 1]
        var i = 1
        // Stops at the first point whose cum reaches along, so i−1..i is the containing segment.
        while (i < lats.size && cum[i] < along) i++
        val segLen = cum[i] - cum[i - 1]
        // Interpolation is linear in degrees; a zero-length segment yields its start.
        val t = if (segLen < 1e-6) 0.0 else (along - cum[i - 1]) / segLen
        return (lats[i - 1] + (lats[i] - lats[i - 1]) * t) to
            (lons[i - 1] + (lons[i] - lons[i - 1]) * t)
    }

    /** Разбор координат: десятичные + градусы/минуты/секунды (полушария RU/EN). */
    fun parseCoords(text: String): Pair<Double, Double>? {
        // Maps Russian hemisphere letters to N/S/E/W and drops the latitude/longitude
        // abbreviations, so both languages share one set of patterns.
        val s0 = text.trim().uppercase()
            .replace('С', 'N').replace('Ю', 'S').replace('В', 'E').replace('З', 'W')
            .replace("Ш.", "").replace("Д.", "")
        // Two decimals with point or comma, separated by comma, semicolon or space, such as 55,75
        // 37,62.
        val dec = Regex("^\\s*([+-]?\\d{1,3}[.,]\\d+)\\s*[,;\\s]\\s*([+-]?\\d{1,3}[.,]\\d+)\\s*$")
            .find(s0)
        if (dec != null) {
            val lat = dec.groupValues[1].replace(',', '.').toDouble()
            val lon = dec.groupValues[2].replace(',', '.').toDouble()
            return if (abs(lat) <= 90 && abs(lon) <= 180) lat to lon else null
        }
        // Each match needs minutes or a hemisphere letter, before or after, so bare numbers are
        // skipped.
        val dms = Regex("""([NSEW])?\s*(\d{1,3}(?:[.,]\d+)?)(?:[°\s]+(\d{1,2}(?:[.,]\d+)?))?(?:['′\s]+(\d{1,2}(?:[.,]\d+)?))?['′"″]?\s*([NSEW])?""")
            .findAll(s0)
            .filter { it.groupValues[2].isNotEmpty() && (it.groupValues[3].isNotEmpty()
                || it.groupValues[1].isNotEmpty() || it.groupValues[5].isNotEmpty()) }
            .toList()
        if (dms.size < 2) return null
        fun part(m: MatchResult): Pair<Double, String> {
            val deg = m.groupValues[2].replace(',', '.').toDouble()
            val min = m.groupValues[3].replace(',', '.').toDoubleOrNull() ?: 0.0
            val sec = m.groupValues[4].replace(',', '.').toDoubleOrNull() ?: 0.0
            val hemi = m.groupValues[1].ifEmpty { m.groupValues[5] }
            return (deg + min / 60 + sec / 3600) to hemi
        }
        var (lat, h1) = part(dms[0])
        var (lon, h2) = part(dms[1])
        // An E or W first means longitude came first: swap values and letters.
        if (h1 == "E" || h1 == "W") { val tmp = lat; lat = lon; lon = tmp; val th = h1; h1 = h2; h2 = th }
        if (h1 == "S") lat = -lat
        if (h2 == "W") lon = -lon
        return if (abs(lat) <= 90 && abs(lon) <= 180) lat to lon else null
    }
}
