package ru.melvelix.app.apexdsp.survey

import kotlinx.serialization.Serializable
import ru.melvelix.app.apexdsp.TargetClass

/**
 * Одна найденная цель: позиция на сетке участка, полоса и оценка DSP (класс, уверенность,
 * форма, глубина, сила сигнала).
 */
@Serializable
data class Detection(
    val x: Double,            // фиксированная сетка участка
    val y: Double,
    val lane: Int,
    val label: String = "",   // напр. «монета», «крышка бутылки», «железо» (оценка)
    val targetClass: String = "UNKNOWN",       // TargetClass.name
    val confidence: Float = 0f,
    val shapeIndex: Int = -1,
    val depthCm: Int = 0,
    val strength: Float = 0f,
    val at: Long = 0L,
) {
    /** Класс цели по строковому ключу [targetClass]. */
    val cls: TargetClass get() = TargetClass.of(targetClass)

    /** «Копать»-кандидат: не железо, индекс формы вне 0..44 и confidence не ниже 0.35. */
    val worthDigging: Boolean
        get() = !cls.ferrous && (shapeIndex !in 0..44) && confidence >= 0.35f
}
