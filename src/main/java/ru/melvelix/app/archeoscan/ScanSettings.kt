/*
 * Keeps five scan weights, in the order of LABELS and HINTS, in private SharedPreferences as one
 * comma-joined string. load returns a copy of DEFAULT when the string is missing, has other than
 * five parts, or fails to parse. matchPreset maps a weight array back to the name of a preset with
 * the same values. Each preset's weights sum to 1.
 */
package ru.melvelix.app.archeoscan

import android.content.Context
import kotlin.math.abs

/** Веса скана – SharedPreferences + пресеты по искомому типу объекта. */
object ScanSettings {
    private const val PREF = "archeoscan"
    private const val KEY = "weights"
    val DEFAULT = floatArrayOf(0.25f, 0.20f, 0.10f, 0.20f, 0.25f)

    val LABELS = arrayOf("Вегетация", "Почва", "Текстура", "Геометрия", "Рельеф")
    val HINTS = arrayOf(
        "аномалии растительности над объектами",
        "почвенные и яркостные пятна",
        "локальная зернистость поверхности",
        "прямые и угловатые структуры (валы, рвы)",
        "микрорельеф по DEM"
    )

    /** Объект → веса в порядке LABELS. */
    val PRESETS: List<Pair<String, FloatArray>> = listOf(
        "Сбалансированно" to floatArrayOf(0.25f, 0.20f, 0.10f, 0.20f, 0.25f),
        "Поселения" to floatArrayOf(0.35f, 0.30f, 0.10f, 0.10f, 0.15f),
        "Валы и рвы" to floatArrayOf(0.10f, 0.10f, 0.15f, 0.35f, 0.30f),
        "Курганы" to floatArrayOf(0.10f, 0.15f, 0.10f, 0.25f, 0.40f),
        "Кропмарки" to floatArrayOf(0.50f, 0.20f, 0.15f, 0.10f, 0.05f),
        "Фундаменты" to floatArrayOf(0.10f, 0.15f, 0.20f, 0.45f, 0.10f),
        "Дороги и тракты" to floatArrayOf(0.10f, 0.10f, 0.20f, 0.45f, 0.15f),
        "Ямы и клады" to floatArrayOf(0.15f, 0.35f, 0.30f, 0.10f, 0.10f),
        "Пашня и почва" to floatArrayOf(0.20f, 0.45f, 0.15f, 0.10f, 0.10f),
        "Городища" to floatArrayOf(0.15f, 0.15f, 0.10f, 0.30f, 0.30f),
        "Только рельеф" to floatArrayOf(0.05f, 0.05f, 0.05f, 0.20f, 0.65f),
        "Только растения" to floatArrayOf(0.65f, 0.15f, 0.10f, 0.05f, 0.05f)
    )

    fun load(ctx: Context): FloatArray {
        val s = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return DEFAULT.copyOf()
        val parts = s.split(",")
        if (parts.size != 5) return DEFAULT.copyOf()
        return try {
            // toFloat reads '.' as the decimal point whatever the locale, matching what
            // joinToString writes, for example "0.25,0.2,0.1,0.2,0.25".
            FloatArray(5) { parts[it].toFloat() }
        } catch (_: Exception) { DEFAULT.copyOf() }
    }

    fun save(ctx: Context, w: FloatArray) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, w.joinToString(",")).apply()
    }

    fun matchPreset(w: FloatArray): String? =
        PRESETS.firstOrNull { (_, p) -> p.indices.all { abs(p[it] - w[it]) < 0.001f } }?.first
}
