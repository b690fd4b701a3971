package ru.melvelix.app.apexdsp

import kotlinx.serialization.Serializable

/**
 * Метаданные сигнатуры. Описательные поля (имя, модель МД, тип катушки,
 * грунт, примечания) — свободные строки.
 */
@Serializable
data class SignatureMeta(
    /** Id эталона. */
    val uid: String,

    /** Свободное имя цели. */
    val targetName: String,
    /** Класс цели (id [TargetClass]). */
    val targetClass: String = "UNKNOWN",
    /** Модель металлоискателя — свободная строка. */
    val mdModel: String = "",
    /** Тип катушки — свободный. */
    val coilType: String = "",
    /** Глубина залегания цели, см. */
    val depthCm: Int = 0,
    /** Грунт — свободный. */
    val soil: String = "",
    /** Примечания автора. */
    val notes: String = "",
    val author: String = "",
    /** Коллекция эталонов. */
    val collection: String = "",
    val createdAt: Long = 0,

    val sampleRate: Int = 48_000,
    /** Число кадров захвата. */
    val frames: Int = 0,
    /** Число коэффициентов сигнатуры. */
    val coeffs: Int = 13,
    /** Пиковая частота спектра, Гц. */
    val peakHz: Float = 0f,
    /** Индекс формы отклика. */
    val shapeIndex: Int = -1,
    /** Нормированная огибающая отклика. */
    val envelope: List<Float> = emptyList(),
    /** Длительность заметного отклика, мс. */
    val durationMs: Int = 0,
    val level: Float = 0f,

    /** Источник эталона; по умолчанию LOCAL. */
    val origin: String = "LOCAL",
    val cloudId: String = "",
    val enabled: Boolean = true
) {
    /**
     * Computed on every read and has no backing field, so it is not serialized and always follows
     * the current targetClass.
     */
    val cls: TargetClass get() = TargetClass.of(targetClass)

    /**
     * The target name always comes first, and optional parts follow joined by " · ".
     */
    fun caption(): String = buildString {
        append(targetName)
        if (mdModel.isNotBlank()) append(" · ").append(mdModel)
        // Zero and negative depths are omitted, so the default of 0 shows nothing. For example,
        // "Coin", "X2", 15 gives "Coin · X2 · 15 см".
        if (depthCm > 0) append(" · ").append(depthCm).append(" см")
    }
}
