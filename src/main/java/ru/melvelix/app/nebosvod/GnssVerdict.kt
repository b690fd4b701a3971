/*
 * Turns a GNSS snapshot into a quality level, a headline and advice text for placing a mark.
 * evaluate takes the satellites used in the fix and derives their system count, HDOP,
 * dual-frequency flag and largest empty sky sector. hdop builds a 4x4 normal matrix and inverts it
 * through invert4, while largestGap scans sorted azimuths. The level comes from threshold checks
 * on fix accuracy, satellite count, HDOP and gap. No state is kept between calls.
 */
package ru.melvelix.app.nebosvod

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Вердикт по качеству GNSS для точки: уровень, заголовок и совет.
 *
 * Итог — уровень (можно ставить / терпимо / подождите / нет спутников), а не сырое
 * число «N из M спутников». Объект — чистые функции, без Android-зависимостей.
 */
object GnssVerdict {

    /**
     * Levels run from best to worst, and evaluate picks one by checking thresholds from the top
     * down.
     */
    enum class Level(val title: String) {
        GOOD("можно ставить метку"),
        FAIR("терпимо"),
        WAIT("подождите"),
        NONE("нет спутников")
    }

    /** Словесная оценка силы сигнала по C/N0. */
    fun signalWord(cn0: Float): String = when {
        // The checks run from the highest threshold down, so 35 matches the second branch and 12
        // falls through to the last.
        cn0 >= 40f -> "сильный"
        cn0 >= 30f -> "хороший"
        cn0 >= 20f -> "слабый"
        else -> "на пределе"
    }

    data class Result(
        val level: Level,
        val headline: String,
        val advice: String,
        val used: Int,
        val visible: Int,
        val systemsUsed: Int,
        val hdop: Double?,
        val dualFrequency: Boolean,
        val gapCenterAz: Double?,
        val gapDeg: Double
    )

    /** Сторона света по азимуту, в предложном падеже. */
    fun sideOf(az: Double): String {
        val dirs = arrayOf(
            "севере", "северо-востоке", "востоке", "юго-востоке",
            "юге", "юго-западе", "западе", "северо-западе"
        )
        /**
         * Folds any azimuth into [0, 360), so -90 becomes 270.
         */
        val n = ((az % 360) + 360) % 360
        /**
         * The 22.5 shift centres each 45° sector on its direction: 350 gives 372.5/45 = 8, and 8 %
         * 8 = 0 is north.
         */
        return dirs[((n + 22.5) / 45).toInt() % 8]
    }

    /**
     * Оценивает снимок GNSS. Точность фикса возрастом 30 с и более не учитывается.
     */
    fun evaluate(snapshot: GnssSnapshot): Result {
        val used = snapshot.sats.filter { it.used }
        // Counts every satellite above the horizon, whether or not it is used in the fix.
        val visible = snapshot.sats.count { it.elevation > 0f }
        val systemsUsed = used.map { it.system }.distinct().size
        val hdopValue = hdop(used)
        val dualFrequency = used.any { it.isL5 }
        // The gap is measured only over used satellites, so visible but unused ones do not close
        // it.
        val (gapCenter, gapDeg) = largestGap(used.map { it.azimuth.toDouble() })

        // Устаревшая точность не учитывается.
        val acc = snapshot.accuracyM?.takeIf { (snapshot.fixAgeSec ?: 0L) < 30 }
        // The empty check runs after the derived values are computed. A null fixAgeSec counts as a
        // fresh fix.
        if (snapshot.sats.isEmpty()) {
            return Result(Level.NONE, "спутников не слышно",
                "выйдите из помещения и подождите минуту", 0, visible, 0, null, false, null, 0.0)
        }

        val level = when {
            // With acc 4, 9 used, HDOP 1.5 and a 120° gap the result is GOOD. A missing HDOP
            // counts as 99, which fails both GOOD and FAIR.
            acc == null || used.size < 4 -> Level.WAIT
            acc <= 5f && used.size >= 8 && (hdopValue ?: 99.0) <= 2.0 && gapDeg < 150 -> Level.GOOD
            acc <= 12f && used.size >= 5 && (hdopValue ?: 99.0) <= 4.0 -> Level.FAIR
            else -> Level.WAIT
        }

        val headline = buildString {
            if (acc != null) append("точность ").append(fmtM(acc)) else append("координат пока нет")
            append(" · ").append(used.size).append(" из ").append(visible)
            append(" ").append(plural(visible, "спутника", "спутников", "спутников"))
        }

        val advice = buildList {
            when (level) {
                Level.GOOD -> add("метку можно ставить")
                Level.FAIR -> add("метка встанет с запасом в несколько метров")
                else -> add(
                    if (acc == null) "ждём первое определение координат"
                    else "лучше подождать на открытом месте"
                )
            }
            // The gap warning needs at least four used satellites.
            if (gapDeg >= 150 && gapCenter != null && used.size >= 4)
                add("спутников нет на ${sideOf(gapCenter)} — небо там закрыто")
            // The 1..5 range includes four and five, so a FAIR level can still show this warning.
            if (used.size in 1..5) add("мало спутников в работе")
            if (dualFrequency) add("двухчастотный приём — меньше ошибок от отражений")
        }.joinToString(" · ")

        return Result(level, headline, advice,
            used.size, visible, systemsUsed, hdopValue, dualFrequency, gapCenter, gapDeg)
    }

    /**
     * HDOP по геометрии спутников (восток/север/верх + часы, МНК 4x4).
     * null — спутников меньше четырёх или геометрия вырождена.
     */
    fun hdop(sats: List<Sat>): Double? {
        if (sats.size < 4) return null
        // A^T A для 4 неизвестных (e, n, up, dt).
        val m = Array(4) { DoubleArray(4) }
        for (s in sats) {
            val el = Math.toRadians(s.elevation.toDouble())
            val az = Math.toRadians(s.azimuth.toDouble())
            // A unit line-of-sight vector in east, north and up, plus 1 for the receiver clock
            // term.
            val row = doubleArrayOf(cos(el) * sin(az), cos(el) * cos(az), sin(el), 1.0)
            for (i in 0..3) for (j in 0..3) m[i][j] += row[i] * row[j]
        }
        val inv = invert4(m) ?: return null
        val q = inv[0][0] + inv[1][1]   // HDOP^2 = Q_ee + Q_nn
        // Guards against NaN or infinite diagonals left by near-singular input.
        return if (q > 0 && !q.isInfinite() && !q.isNaN()) sqrt(q) else null
    }

    /** Центр и ширина крупнейшего углового сектора без спутников. */
    fun largestGap(az: List<Double>): Pair<Double?, Double> {
        // With no azimuths the whole circle counts as empty and there is no centre.
        if (az.isEmpty()) return null to 360.0
        val sorted = az.map { ((it % 360) + 360) % 360 }.sorted()
        var bestCenter = 0.0
        var bestGap = 0.0
        for (i in sorted.indices) {
            val a = sorted[i]
            // The last gap wraps around to the first azimuth plus 360. For [10, 300] the gaps are
            // 290 and 70, giving a centre of 155.
            val b = if (i + 1 < sorted.size) sorted[i + 1] else sorted[0] + 360
            val gap = b - a
            // The strict comparison keeps the first of equal gaps. A single satellite gives a 360°
            // gap centred opposite it.
            if (gap > bestGap) { bestGap = gap; bestCenter = ((a + gap / 2) % 360) }
        }
        return bestCenter to bestGap
    }

    private fun fmtM(m: Float): String = "%.0f м".format(m)

    fun plural(n: Int, one: String, few: String, many: String): String {
        // Russian plural rules: 1 and 21 take one, 2 to 4 take few, and 11 to 14 take many.
        val n10 = n % 10; val n100 = n % 100
        return when {
            n10 == 1 && n100 != 11 -> one
            n10 in 2..4 && (n100 !in 12..14) -> few
            else -> many
        }
    }

    /** Инверсия 4x4 методом Гаусса-Жордана. */
    private fun invert4(m: Array<DoubleArray>): Array<DoubleArray>? {
        // Builds the augmented matrix [m | I].
        val a = Array(4) { r -> DoubleArray(8) { c ->
            if (c < 4) m[r][c] else if (c - 4 == r) 1.0 else 0.0
        } }
        for (col in 0..3) {
            var pivot = col
            // Partial pivoting picks the row with the largest absolute value in this column.
            for (row in col + 1..3) if (kotlin.math.abs(a[row][col]) > kotlin.math.abs(a[pivot][col])) pivot = row
            // A pivot this small is treated as singular.
            if (kotlin.math.abs(a[pivot][col]) < 1e-12) return null
            val tmp = a[col]; a[col] = a[pivot]; a[pivot] = tmp
            val d = a[col][col]
            for (c in 0..7) a[col][c] /= d
            for (row in 0..3) if (row != col) {
                val f = a[row][col]
                if (f != 0.0) for (c in 0..7) a[row][c] -= f * a[col][c]
            }
        }
        // The right half now holds the inverse.
        return Array(4) { r -> DoubleArray(4) { c -> a[r][c + 4] } }
    }
}
