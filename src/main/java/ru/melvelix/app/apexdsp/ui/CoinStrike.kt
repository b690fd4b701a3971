/*
 * Draws an animated coin on a Compose Canvas whose look follows a Visual: confidence, class,
 * spectrum, label, depth and match flag. CoinStrike reads a frame clock and passes scaled time to
 * drawStrike. drawStrike picks one of two palettes by cls.ferrous, then layers shadow, swaying
 * disc, rim, relief, patina, arc legend, silhouette and sweeping highlight, then match rings and
 * caption. drawRelief and drawLegend run inside the sway rotation, so they turn with the disc.
 * translateDraw and clipCircle wrap a block in save/restore so their shift or clip does not leak
 * into later drawing.
 */
package ru.melvelix.app.apexdsp.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.cos
import kotlin.math.sin
import ru.melvelix.app.apexdsp.TargetClass
import ru.melvelix.app.apexdsp.Visual

// общий Paint для надписи по дуге
private val legendPaint = Paint().apply { isAntiAlias = true }

@Composable
fun CoinStrike(v: Visual, modifier: Modifier = Modifier) {
    val time by rememberFrameClock()
    Canvas(modifier) {
        // time is read inside the draw lambda, so a new State value from the clock redraws the
        // canvas without recomposing CoinStrike; t is the clock value divided by 1e9, and every
        // rate below is per unit of t.
        drawStrike(v, time / 1_000_000_000f)
    }
}

private fun DrawScope.drawStrike(v: Visual, t: Float) {
    val cx = size.width / 2f
    val cy = size.height / 2f
    // The coin radius is 36% of the shorter side, e.g. 1000x600 gives r = 216; every size below
    // scales with r.
    val r = minOf(size.width, size.height) * 0.36f
    // Clamping keeps the confidence-driven alphas and sizes within their intended ranges even if
    // confidence arrives outside 0..1.
    val c = v.confidence.coerceIn(0f, 1f)

    val cls = v.targetClass
    val ferrousFamily = cls.ferrous
    val metalMid: Color
    val metalLight: Color
    val metalDark: Color
    if (ferrousFamily) {
        metalMid = mix(Color(0xFF7A3A24), ferrous, c * 0.55f)
        metalLight = mix(Color(0xFFC07050), Color(0xFFFFF0C0), 0.6f * c)
        metalDark = Color(0xFF3A1B12)
    } else {
        metalMid = mix(Color(0xFF8A6A2E), find, c * 0.55f)
        metalLight = mix(Color(0xFFE9C97A), Color(0xFFFFF0C0), 0.6f * c)
        metalDark = Color(0xFF4A3617)
    }

    // тень под монетой
    drawCircle(
        brush = Brush.radialGradient(listOf(Color.Black.copy(0.55f), Color.Transparent),
            center = Offset(cx, cy + r * 0.10f), radius = r * 1.5f),
        radius = r * 1.5f, center = Offset(cx, cy + r * 0.10f)
    )

    // лёгкое покачивание монеты
    val sway = sin(t * 0.55f) * 3.5f

    // rotate takes degrees, so the disc rocks ±3.5° with a period of about 11.4 t units; the
    // shadow above stays outside this transform and does not move.
    withTransform({ rotate(sway, pivot = Offset(cx, cy)) }) {
        // основа монеты — металлический диск с бликом
        drawCircle(
            brush = Brush.radialGradient(
                listOf(metalLight, metalMid, metalDark),
                center = Offset(cx - r * 0.35f, cy - r * 0.38f),
                radius = r * 1.7f
            ),
            radius = r, center = Offset(cx, cy)
        )
        // ореол гурта
        val segs = 128
        // 128 short radial ticks from 0.945r to r form the rim; glow runs 0.35..1 and peaks at a =
        // -2.4 rad (upper left on screen, since y grows down), giving alpha 0.395..0.72.
        for (i in 0 until segs) {
            val a = 2f * Math.PI.toFloat() * i / segs
            val glow = 0.35f + 0.65f * ((cos(a + 2.4f) + 1f) / 2f)
            drawLine(
                color = metalLight.copy(alpha = 0.22f + glow * 0.5f),
                start = Offset(cx + cos(a) * r * 0.945f, cy + sin(a) * r * 0.945f),
                end = Offset(cx + cos(a) * r, cy + sin(a) * r),
                strokeWidth = r * 0.022f
            )
        }
        // кант чеканки
        drawCircle(metalDark.copy(0.8f), radius = r, style = Stroke(width = r * 0.03f))
        // With no center given, drawCircle uses the DrawScope centre, which equals (cx, cy).
        drawCircle(metalLight.copy(0.35f), radius = r * 0.90f, style = Stroke(width = r * 0.012f))

        // рельеф номинала по спектру
        drawRelief(v, cx, cy, r, c, metalLight, metalDark, metalMid, t)

        // пятна патины при низкой уверенности
        val uncert = 1f - c
        // Patina appears once confidence drops below 0.98; its 26 spots take inputs only from the
        // index and fixed seeds, not from t.
        if (uncert > 0.02f) {
            for (i in 0 until 26) {
                val a = hash01(i, 71) * 2f * Math.PI.toFloat()
                val dist = r * (0.12f + 0.78f * hash01(i, 72))
                val sz = r * (0.06f + 0.16f * hash01(i, 73))
                drawCircle(
                    (if (ferrousFamily) Color(0xFF6B2A16) else Color(0xFF2F5A43)).copy(0.1f + 0.28f * uncert * hash01(i, 74)),
                    radius = sz, center = Offset(cx + cos(a) * dist, cy + sin(a) * dist)
                )
            }
        }

        // бегущая строка по гурту вокруг монеты
        drawLegend(v, cx, cy, r, c, metalLight, t)

        // силуэт цели поверх
        if (c > 0.03f || v.label.isNotBlank()) {
            // An UNKNOWN class still shows the COIN silhouette; its alpha runs from 0.25 at c = 0
            // to 1 at c = 1.
            val cls2 = if (cls == TargetClass.UNKNOWN) TargetClass.COIN else cls
            silhouette(cls2, cx, cy, r * 0.26f, mix(metalDark, metalLight, 0.75f), 0.25f + 0.75f * c, t)
        }

        // бегущий блик по диску
        if (c > 0.25f) {
            // (t*0.45)%1.6 spans [0,1.6), so sweep spans [-1.92r, 1.92r) and repeats every ~3.56 t
            // units; at t = 0 it is -1.92r, fully left of the disc.
            val sweep = ((((t * 0.45f) % 1.6f) - 0.3f) * 2f - 1f) * r * 1.2f
            // The clip keeps the 0.7r-wide band from painting outside the coin while it enters and
            // leaves.
            clipCircle(cx, cy, r) {
                drawRect(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, Color.White.copy(0.16f * c), Color.Transparent),
                        startX = cx + sweep - r * 0.35f, endX = cx + sweep + r * 0.35f
                    ),
                    topLeft = Offset(cx + sweep - r * 0.35f, cy - r),
                    size = Size(r * 0.7f, r * 2f)
                )
            }
        }
    }

    // расходящиеся кольца при совпадении
    if (v.matched) {
        for (k in 0 until 2) {
            // Two rings sit half a cycle apart; each ph cycle lasts 1.25 t units, growing the
            // radius from 1.02r to 1.47r while alpha fades from 0.35c and stroke thins from 3 to
            // 0.5.
            val ph = ((t * 0.8f) + k * 0.5f) % 1f
            drawCircle((if (ferrousFamily) ferrous else find).copy(alpha = 0.35f * (1f - ph) * c),
                radius = r * (1.02f + ph * 0.45f),
                center = Offset(cx, cy), style = Stroke(width = 0.5f + 2.5f * (1f - ph)))
        }
    }

    // подпись под монетой
    val cap = cy + r * 1.30f
    if (v.label.isNotBlank()) {
        // Labels are uppercased and cut to 26 characters.
        canvasText(v.label.uppercase().take(26), cx, cap,
            if (ferrousFamily) ferrous else find, r * 0.135f, bold = true, letterSpacing = 0.14f)
        if (v.depthCm > 0) {
            // Percent truncates, so c = 0.876 shows 87%; the line needs both a label and a
            // positive depth.
            canvasText("${v.depthCm} СМ · ${(100 * c).toInt()}%", cx, cap + r * 0.17f, textDim,
                r * 0.10f, letterSpacing = 0.1f, mono = true)
        }
    } else {
        canvasText("ШТЕМПЕЛЬ ПУСТ", cx, cap, textDim, r * 0.105f, letterSpacing = 0.3f, alpha = 0.7f)
    }
}

private fun DrawScope.drawRelief(
    v: Visual, cx: Float, cy: Float, r: Float, c: Float,
    light: Color, dark: Color, mid: Color, t: Float
) {
    // сдвиг тени и блика рельефа
    val slide = (0.012f + 0.030f * c) * r
    // силуэт барельефа: радиус модулирован спектром
    val path = androidx.compose.ui.graphics.Path()
    val n = 160
    for (i in 0..n) {
        // Angles start at the top (-π/2); i % n makes point n repeat point 0, closing the outline
        // seamlessly.
        val a = -Math.PI.toFloat() / 2f + 2f * Math.PI.toFloat() * (i % n) / n
        // i/n stays below 1, so indices run 0 to bins-2; e.g. bins = 64, i = 80 gives 31.5 → 31.
        val si = ((i % n).toFloat() / n * (v.bins - 1)).toInt()
        val s = v.spectrum[si]
        // Base radius 0.34r plus up to 0.30r of spectrum (scaled 0.35..1 by c) plus a six-lobed
        // ±0.012r ripple that drifts with t; s = 1, c = 1 reaches 0.64r.
        val rr = r * (0.34f + 0.30f * s * (0.35f + 0.65f * c)) +
                r * 0.012f * sin(6f * a + t * 0.8f)
        val p = Offset(cx + cos(a) * rr, cy + sin(a) * rr)
        if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
    }
    path.close()
    // тень снизу-справа
    translateDraw(slide, slide) {
        drawPath(path, dark.copy(alpha = 0.85f))
    }
    // блик сверху-слева
    translateDraw(-slide, -slide) {
        drawPath(path, light.copy(alpha = 0.55f))
    }
    drawPath(path, mid.copy(alpha = 0.92f))
    drawPath(path, dark.copy(alpha = 0.45f), style = Stroke(width = r * 0.008f))
}

private fun DrawScope.drawLegend(
    v: Visual, cx: Float, cy: Float, r: Float, c: Float, light: Color, t: Float
) {
    // надпись по дуге у кромки
    val txt = " ✦ " + (v.label.ifBlank { "APEX DSP · ПОИСК ЦЕЛИ" }).uppercase() +
            (if (v.depthCm > 0) " ✦ ${v.depthCm} СМ" else "") + " ✦ "
    // The arc starts at 190° (Android angles run clockwise from +x) and sweeps 359°.
    val arcR = r * 0.74f
    val path = androidx.compose.ui.graphics.Path().apply {
        addArc(Rect(cx - arcR, cy - arcR, cx + arcR, cy + arcR), 190f, 359f)
    }
    // The shared Paint is overwritten on every call; alpha runs 89..242 of 255 as c goes 0..1.
    val paint = legendPaint.apply {
        color = light.toArgb()
        alpha = (255 * (0.35f + 0.6f * c)).toInt()
        textSize = r * 0.105f
        letterSpacing = 0.14f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    // The horizontal offset scrolls the text 14 px per t unit along the path and jumps back to 0
    // after 400 px.
    drawContext.canvas.nativeCanvas.drawTextOnPath(txt, path.asAndroidPath(), (t * 14f) % 400f, 0f, paint)
}

// рисует block со сдвигом холста на (dx, dy)
private inline fun DrawScope.translateDraw(dx: Float, dy: Float, block: DrawScope.() -> Unit) {
    // Save/restore brackets the translation so it applies only to block.
    drawContext.canvas.save()
    drawContext.canvas.translate(dx, dy)
    block()
    drawContext.canvas.restore()
}

// рисует block, обрезая его кругом с центром (cx, cy) и радиусом r
private inline fun DrawScope.clipCircle(cx: Float, cy: Float, r: Float, block: DrawScope.() -> Unit) {
    // The oval over the square of side 2r is a circle of radius r centred on (cx, cy).
    val p = androidx.compose.ui.graphics.Path().apply {
        addOval(Rect(cx - r, cy - r, cx + r, cy + r))
    }
    drawContext.canvas.save()
    drawContext.canvas.clipPath(p)
    block()
    drawContext.canvas.restore()
}
