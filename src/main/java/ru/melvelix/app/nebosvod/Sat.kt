package ru.melvelix.app.nebosvod

import kotlin.math.abs

data class Sat(
    val system: Constellation,
    val svid: Int,            // номер спутника в системе (PRN)
    val elevation: Float,     // градусы над горизонтом
    val azimuth: Float,       // градусы от севера
    val cn0: Float,           // уровень сигнала, дБГц
    val used: Boolean,        // участвует ли в fix-е
    // Частота несущей в Гц; null, если неизвестна.
    val carrierHz: Double? = null,
) {
    // L5 / E5a ≈ 1.17645e9 Гц.  Допуск 5 МГц отделяет её
    // от L1 (1.57542e9) и от L6/E6 (1.27875e9).
    val isL5: Boolean get() {
        // A missing carrier frequency counts as not L5, so satellites that report no frequency are
        // never treated as L5 signals.
        val f = carrierHz ?: return false
        return abs(f - 1_176_450_000.0) < 5_000_000.0
    }
}
