/*
 * Defines the font families and the Material Typography that MelvelixTheme installs. All three
 * families resolve to system fonts: DisplayFamily and UstavFamily are both SansSerif, and
 * PoluustavFamily is the platform default. So the styles differ only in size, weight, line height
 * and letter spacing. Styles not set in MelvelixTypography fall back to Material's defaults.
 */
package ru.melvelix.app.core.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Заголовки и названия. */
val DisplayFamily = FontFamily.SansSerif

/** Заголовки карт и подписи. */
val UstavFamily = FontFamily.SansSerif

/** Основной текст — системный шрифт по умолчанию. */
val PoluustavFamily = FontFamily.Default

/**
 * JvmName is needed on these lower-case aliases because, without it, their getters would compile
 * to the same JVM names as the capitalised properties' getters and clash.
 */
@get:JvmName("displayFamilyAlias") val displayFamily = DisplayFamily
@get:JvmName("ustavFamilyAlias") val ustavFamily = UstavFamily
@get:JvmName("poluustavFamilyAlias") val poluustavFamily = PoluustavFamily

/**
 * labelSmall sets no lineHeight, so its line height stays unspecified; bodyLarge pairs 26sp lines
 * with 17sp text, roughly 1.5 spacing.
 */
val MelvelixTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = DisplayFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 30.sp,
        lineHeight = 38.sp,
        letterSpacing = 1.5.sp,
    ),
    // Названия карточек.
    headlineMedium = TextStyle(
        fontFamily = DisplayFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp,
        lineHeight = 30.sp,
        letterSpacing = 0.2.sp,
    ),
    // Заголовки карт.
    titleMedium = TextStyle(
        fontFamily = UstavFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 18.sp,
        lineHeight = 24.sp,
    ),
    // Основной текст.
    bodyLarge = TextStyle(
        fontFamily = PoluustavFamily,
        fontSize = 17.sp,
        lineHeight = 26.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = PoluustavFamily,
        fontSize = 15.sp,
        lineHeight = 22.sp,
    ),
    bodySmall = TextStyle(
        fontFamily = PoluustavFamily,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    ),
    labelSmall = TextStyle(
        fontFamily = UstavFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        letterSpacing = 0.6.sp,
    ),
)
