package ru.melvelix.app.data

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlinx.serialization.Serializable

// Ручная подгонка подложки под карту: сдвиг, масштаб и поворот,
// сохраняемые отдельно для каждой карты.
@Serializable
data class MapAlign(
    val dLat: Double = 0.0,   // сдвиг на СЕВЕР, в градусах широты
    val dLon: Double = 0.0,   // сдвиг на ВОСТОК, в градусах долготы
    val scale: Float = 1.0f,  // доля
    val rotDeg: Float = 0f,   // поворот, градусы
) {
    val identity: Boolean
        get() = dLat == 0.0 && dLon == 0.0 && scale == 1.0f && rotDeg == 0f

    // Сдвиг в метрах в системе (север, восток) на широте lat.
    fun metres(lat: Double): Pair<Double, Double> {
        val n = dLat * 111_320.0
        // 111,320 m per degree of latitude. A degree of longitude shrinks by cos(lat), so at 60° a
        // dLon of 0.001 is about 55.7 m east.
        val e = dLon * 111_320.0 * cos(Math.toRadians(lat))
        return n to e
    }

    // "127 м на СВ" — читаемый вид поправки.
    fun readable(lat: Double): String {
        val (n, e) = metres(lat)
        val dist = hypot(n, e)
        val parts = mutableListOf<String>()
        if (dist >= 1.0) parts += "%.0f м на %s".format(dist, compass(n, e))
        if (abs(scale - 1f) > 0.002f) parts += "%.2f×".format(scale)
        if (abs(rotDeg) > 0.05f) parts += "%+.1f°".format(rotDeg)
        return if (parts.isEmpty()) "без поправки" else parts.joinToString(" · ")
    }

    private fun compass(north: Double, east: Double): String {
        // atan2(east, north) counts clockwise from north. Adding 360 maps −180..180 into 0..360.
        val az = (Math.toDegrees(atan2(east, north)) + 360.0) % 360.0
        val labels = arrayOf("С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ")
        // The 22.5° shift centres each 45° sector on its label, so 350° becomes 12.5°, index 0,
        // "С".
        return labels[(((az + 22.5) % 360.0) / 45.0).toInt()]
    }
}
