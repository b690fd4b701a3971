package ru.melvelix.app.core.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Палитра бренда Melvelix и собранные из неё скины ([OakSkin], [AzureSkin]).
 */

// Тёмный орех: фон · верх, низ и панель карточки.
val OakTop = Color(0xFF2B1809)
val OakBottom = Color(0xFF140B04)
val OakPanel = Color(0xFF3B210E)

// Лазурь: фон · верх, низ и панель карточки.
val AzureTop = Color(0xFF12264F)
val AzureBottom = Color(0xFF060D22)
val AzurePanel = Color(0xFF0E1E42)

/**
 * Gold is also the Material primary colour, shared by every skin.
 */
val Gold = Color(0xFFCD971E)
val GoldHighlight = Color(0xFFF5CD7A)
/**
 * MelvelixTheme also uses this as the Material outline, so changing it moves outlines as well as
 * skin dividers.
 */
val GoldShadow = Color(0xFF7C560F)
val Vermilion = Color(0xFFE83D28)
val VermilionDeep = Color(0xFFA12818)

val Parchment = Color(0xFFF6D494)
val ParchmentDim = Color(0xFFBD995E)

val Ruby = Color(0xFFC02020)
val Sapphire = Color(0xFF1B3E6F)
val Pearl = Color(0xFFEDE6D6)

// Цвета пламени свечи.
val CandleCore = Color(0xFFFFF6D6)
val CandleWarm = Color(0xFFFFB259)
val CandleAmber = Color(0xFFE07A1F)
val CandleBlue = Color(0xFF6FA8FF)

/**
 * AzureSkin is a copy of this value, so the gold, goldHighlight, goldShadow and onSurface values set here
 * apply to both skins. GoldShadow fills both panelBorder and goldShadow.
 */
val OakSkin = MelvelixSkin(
    backdrop = Backdrop.WOOD,
    backdropTop = OakTop,
    backdropBottom = OakBottom,
    panel = OakPanel,
    panelBorder = GoldShadow,
    gold = Gold,
    goldHighlight = GoldHighlight,
    goldShadow = GoldShadow,
    accent = Vermilion,
    onSurface = Parchment,
    onSurfaceDim = ParchmentDim,
)

/** Тот же [OakSkin] на бархатном фоне с лазурными панелями и своими акцентами. */
val AzureSkin = OakSkin.copy(
    backdrop = Backdrop.VELVET,
    backdropTop = AzureTop,
    backdropBottom = AzureBottom,
    panel = AzurePanel,
    panelBorder = Color(0xFF8A6A16),
    accent = Color(0xFFC0392B),
    onSurfaceDim = Color(0xFF8FA2C4),
)

/** Дефолт — [OakSkin]; подменяется через [Skinned]. */
val LocalSkin = staticCompositionLocalOf { OakSkin }

// Lower-case names that many screens import; the JVM names differ from the capitalised ones.
@get:JvmName("localSkinAlias") val localSkin = LocalSkin
@get:JvmName("oakSkinAlias") val oakSkin = OakSkin
@get:JvmName("goldAlias") val gold = Gold
@get:JvmName("goldHighlightAlias") val goldHighlight = GoldHighlight
@get:JvmName("oakBottomAlias") val oakBottom = OakBottom
@get:JvmName("oakPanelAlias") val oakPanel = OakPanel
@get:JvmName("parchmentAlias") val parchment = Parchment
@get:JvmName("parchmentDimAlias") val parchmentDim = ParchmentDim

/**
 * Отдаёт [skin] через [LocalSkin] всему [content].
 */
@Composable
fun Skinned(skin: MelvelixSkin, content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalSkin provides skin, content = content)
