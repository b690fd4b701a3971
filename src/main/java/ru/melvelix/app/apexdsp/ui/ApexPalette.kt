/*
 * Maps the shared theme colours onto the names the DSP screens use, adds a few fixed soil and edge
 * colours, and provides small drawing helpers: a per-frame nanosecond clock, a clamped colour
 * blend and integer hashes that give repeatable values in [0,1]. The lower-case aliases hold the
 * same values. Their getters are renamed on the JVM because a property such as panelDeep would
 * otherwise compile to the same getter name as PanelDeep.
 */
package ru.melvelix.app.apexdsp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import ru.melvelix.app.core.ui.theme.OakBottom
import ru.melvelix.app.core.ui.theme.OakTop
import ru.melvelix.app.core.ui.theme.OakPanel
import ru.melvelix.app.core.ui.theme.Gold
import ru.melvelix.app.core.ui.theme.GoldHighlight
import ru.melvelix.app.core.ui.theme.GoldShadow
import ru.melvelix.app.core.ui.theme.CandleCore
import ru.melvelix.app.core.ui.theme.CandleWarm
import ru.melvelix.app.core.ui.theme.CandleAmber
import ru.melvelix.app.core.ui.theme.Vermilion
import ru.melvelix.app.core.ui.theme.VermilionDeep
import ru.melvelix.app.core.ui.theme.CandleBlue
import ru.melvelix.app.core.ui.theme.Parchment
import ru.melvelix.app.core.ui.theme.ParchmentDim
import ru.melvelix.app.core.ui.theme.OakSkin

val PanelDeep = OakBottom
val PanelBase = OakTop
val PanelFace = OakPanel
val PanelEdge = Color(0xFF5A3A12)

val Accent = Gold
val AccentBright = GoldHighlight
val AccentDim = GoldShadow

val Lock = CandleCore
val LockGlow = CandleWarm
val LockDeep = CandleAmber
val Alarm = Vermilion
val Ferrous = VermilionDeep
val Find = Gold
val TraceBlue = CandleBlue

val TextMain = Parchment
val TextDim = ParchmentDim

val SoilTurf = Color(0xFF32351C)
val SoilHumus = Color(0xFF2A1B0F)
val SoilLoam = Color(0xFF342314)
val SoilBase = Color(0xFF1E160F)
val ApexSkin = OakSkin

/** The same colours under the lower-case names that the mode and screen files use. */
@get:JvmName("panelDeepAlias") val panelDeep = PanelDeep
@get:JvmName("panelBaseAlias") val panelBase = PanelBase
@get:JvmName("panelFaceAlias") val panelFace = PanelFace
@get:JvmName("panelEdgeAlias") val panelEdge = PanelEdge
@get:JvmName("accentAlias") val accent = Accent
@get:JvmName("accentBrightAlias") val accentBright = AccentBright
@get:JvmName("accentDimAlias") val accentDim = AccentDim
@get:JvmName("lockAlias") val lock = Lock
@get:JvmName("lockGlowAlias") val lockGlow = LockGlow
@get:JvmName("lockDeepAlias") val lockDeep = LockDeep
@get:JvmName("alarmAlias") val alarm = Alarm
@get:JvmName("ferrousAlias") val ferrous = Ferrous
@get:JvmName("findAlias") val find = Find
@get:JvmName("traceBlueAlias") val traceBlue = TraceBlue
@get:JvmName("textMainAlias") val textMain = TextMain
@get:JvmName("textDimAlias") val textDim = TextDim
@get:JvmName("soilTurfAlias") val soilTurf = SoilTurf
@get:JvmName("soilHumusAlias") val soilHumus = SoilHumus
@get:JvmName("soilLoamAlias") val soilLoam = SoilLoam
@get:JvmName("soilBaseAlias") val soilBase = SoilBase
/**
 * Unlike ApexSkin, which is fixed when the file loads, this getter calls apexSkinNow() again on
 * every read.
 */
@get:JvmName("apexSkinAlias") val apexSkin get() = apexSkinNow()
/** Errors and the stop button of the survey. */
val crushed = Alarm

/** Animation clock: frame time in nanoseconds, updated every frame. */
@Composable
fun rememberFrameClock(): androidx.compose.runtime.MutableLongState {
    // remember keeps one state object across recompositions, so every caller reads the same clock,
    // and any reader of longValue is invalidated on each write.
    val t = remember { mutableLongStateOf(0L) }
    // The Unit key never changes, so the loop starts once and runs until the composable leaves.
    // withFrameNanos suspends until the next frame, so the loop writes exactly once per frame.
    LaunchedEffect(Unit) { while (true) withFrameNanos { t.longValue = it } }
    return t
}

/**
 * t is clamped before blending, so t = 1.5 returns b exactly and t = -0.2 returns a.
 */
fun mix(a: Color, b: Color, t: Float): Color = lerp(a, b, t.coerceIn(0f, 1f))

/**
 * Stable pseudo-random value in [0,1] for a cell/index pair.
 */
fun hash01(i: Int, j: Int): Float = hash01((i * 73856093) xor (j * 19349663))

/**
 * Mixes the integer with multiply-add, xorshift, multiply and xorshift steps, and Int overflow
 * wraps around as part of the mixing. Masking with Int.MAX_VALUE clears the sign bit, so the
 * quotient stays within [0,1]. The same input always yields the same value.
 */
fun hash01(i: Int): Float {
    var x = i * 374761393 + 668265263
    x = (x xor (x shr 13)) * 1274126177
    x = x xor (x shr 16)
    return ((x and Int.MAX_VALUE).toFloat()) / Int.MAX_VALUE.toFloat()
}
