package ru.melvelix.app.apexdsp.ui

import ru.melvelix.app.apexdsp.ApexConfig

/** Пороги уровня записи эталона и приговор её качеству. */
object Signal {
    /** Ниже — эталон бесполезен (доля шкалы индикатора уровня). */
    const val LEVEL_WEAK = 0.12f
    /** От порога до этого уровня — годен, но на пределе; выше — уверенный. */
    const val LEVEL_STAY = 0.3f

    enum class Quality(val label: String) { CLIPPED("перегруз"), WEAK("слабый"), FAIR("на пределе"), GOOD("хороший") }

    class Verdict(val quality: Quality, val reason: String, val usable: Boolean)

    /** [level] — средний уровень записи по шкале индикатора, [clipFrac] — доля обрезанных отсчётов. */
    fun captureVerdict(level: Float, clipFrac: Float): Verdict = when {
        clipFrac > ApexConfig.CLIP_RATIO_WARN ->
            Verdict(Quality.CLIPPED, "Вершинки обрезаны — убавьте громкость МД и запишите заново.", false)
        level < LEVEL_WEAK ->
            Verdict(Quality.WEAK, "Сигнал ниже порога — поднесите цель ближе или прибавьте громкость МД.", false)
        level < LEVEL_STAY ->
            Verdict(Quality.FAIR, "Эталон сработает, но запись погромче надёжнее.", true)
        else -> Verdict(Quality.GOOD, "Сигнал уверенный.", true)
    }
}
