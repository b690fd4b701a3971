package ru.melvelix.app.core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Скин приложения: вид подложки и набор цветов оформления.
 */
data class MelvelixSkin(
    /** Вид подложки. */
    val backdrop: Backdrop,
    /** Верхний цвет подложки. */
    val backdropTop: Color,
    /** Нижний цвет подложки. */
    val backdropBottom: Color,
    /** Цвет панелей. */
    val panel: Color,
    /** Рамка панели. */
    val panelBorder: Color,
    /** Основной золотой цвет. */
    val gold: Color,
    /** Светлый оттенок золота. */
    val goldHighlight: Color,
    /** Тёмный оттенок золота. */
    val goldShadow: Color,
    /** Акцентный цвет. */
    val accent: Color,
    /** Основной текст. */
    val onSurface: Color,
    /** Приглушённый/вторичный текст. */
    val onSurfaceDim: Color,
    /** Пшеничный цвет (сообщения об ошибках). */
    val wheat: Color = Color(0xFFF5DEB3),
) {
    /** Подписи второго уровня (заголовки списков) — золотом скина. */
    val secondaryLabelColor: Color get() = gold
    /** Вторичный текст — приглушённым цветом скина. */
    val secondaryText: Color get() = onSurfaceDim
    /** Размеры вёрстки скина. */
    val metrics: Metrics get() = Metrics

    object Metrics {
        /** Боковой отступ содержимого экрана, dp. */
        const val contentPadding = 16
    }
}
