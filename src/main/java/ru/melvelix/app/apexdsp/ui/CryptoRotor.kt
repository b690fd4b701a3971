/*
 * Draws an animated circular recognition gauge on one Canvas from a Visual snapshot, with seconds
 * from the frame clock driving every moving part. Confidence, clamped to 0..1, picks the colour,
 * tightens the spectrum petal towards a circle, fills the inner arc and sets glow strength. Layers
 * are painted back to front: rings, scale, radar sector, petal, match pulses, core glow, dark
 * centre disc, arcs and finally the text from drawCenterReadout.
 */
package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

import ru.melvelix.app.apexdsp.Visual

// Круговой индикатор распознавания: шкала, радарный сектор, лепесток
// спектра и уверенность с метками в центре.
@Composable
fun CryptoRotor(v: Visual, modifier: Modifier = Modifier) {
    val timeNanos by rememberFrameClock()
    Canvas(modifier) {
        val t = timeNanos / 1_000_000_000f
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The base radius is 31% of the shorter side, so a 400×300 canvas gives 93 px and the
        // whole figure scales with it.
        val baseR = min(size.width, size.height) * 0.31f

        val conf = v.confidence.coerceIn(0f, 1f)

        // цвет: от тревоги к захвату по уверенности
        val ringColor = mix(alarm, lock, conf)

        // наружные концентрические кольца-фон
        for (i in 1..4) {
            // Ring radii step by 0.28, giving 0.68, 0.96, 1.24 and 1.52 times baseR.
            drawCircle(panelEdge.copy(alpha = 0.55f), baseR * (0.4f + i * 0.28f), Offset(cx, cy),
                style = Stroke(1f))
        }

        // шкала 0..360 с засечками каждые 30° (сетка настройки)
        for (i in 0 until 72) {
            // The 72 ticks are 5° apart, and every sixth one (each 30°) is major, drawn 14 px long
            // instead of 6.
            val ang = i * 2f * PI.toFloat() / 72f
            val major = i % 6 == 0
            val inner = baseR * 1.36f
            val outer = inner + if (major) 14f else 6f
            drawLine(
                color = if (major) accentDim else panelEdge,
                start = Offset(cx + inner * cos(ang), cy + inner * sin(ang)),
                end = Offset(cx + outer * cos(ang), cy + outer * sin(ang)),
                strokeWidth = if (major) 2f else 1f
            )
        }

        // медленно крутящийся радарный сектор — признак живого анализа
        val sweep = (t * 42f) % 360f
        // At 42° per second the sector makes a full turn in about 8.6 s.
        rotate(sweep, pivot = Offset(cx, cy)) {
            drawArc(
                brush = Brush.sweepGradient(
                    0f to Color.Transparent,
                    0.12f to ringColor.copy(alpha = 0.16f * (conf + 0.4f)),
                    0.2f to Color.Transparent,
                    center = Offset(cx, cy)
                ),
                startAngle = -20f, sweepAngle = 72f, useCenter = true,
                topLeft = Offset(cx - baseR * 1.3f, cy - baseR * 1.3f),
                size = Size(baseR * 2.6f, baseR * 2.6f)
            )
        }

        // ── сам ротор: лепесток звука, деформируемый формой спектра ─────────
        val n = v.wave.size
        val path = Path()
        val glowPath = Path()
        // лёгкое «дыхание» фигуры
        val breathe = 1f + 0.015f * sin(t * 2.2f)
        // The loop runs to n inclusive so that i = n wraps to point 0 and the outline ends where
        // it started; v.wave must be non-empty, since k = i % n.
        for (i in 0..n) {
            val k = i % n
            // Points start at the top (−π/2), and the whole petal turns at 0.25 rad per second.
            val ang = -PI.toFloat() / 2f + (2f * PI.toFloat() * k / n) + t * 0.25f
            // по уверенности фигура схлопывается к кругу, форму задаёт спектр
            val r = baseR * breathe * (1f + v.wave[k] * (1f - conf * 0.94f) * 0.30f)
            val x = cx + r * cos(ang)
            val y = cy + r * sin(ang)
            // Both paths get the same points; the glow copy is stroked wide and faint under the
            // thin outline.
            if (i == 0) { path.moveTo(x, y); glowPath.moveTo(x, y) }
            else { path.lineTo(x, y); glowPath.lineTo(x, y) }
        }
        path.close(); glowPath.close()

        // контур лепестка + свечение при заметной уверенности
        if (conf > 0.05f) {
            // Glow width grows from 4 px to 22 px at full confidence, and its alpha from 0.10 to
            // 0.45.
            drawPath(
                glowPath, ringColor.copy(alpha = 0.10f + 0.35f * conf),
                style = Stroke(4f + 18f * conf)
            )
        }
        drawPath(
            path, ringColor,
            style = Stroke(2.4f)
        )

        // импульс-кольцо: расходящийся кадр при сработке замка
        if (v.matched) {
            for (k in 0 until 3) {
                // The three rings are a third of a cycle apart and repeat about every 1.1 s,
                // fading as they grow from 0.6 to 1.55 times baseR.
                val phase = ((t * 0.9f) + k / 3f) % 1f
                drawCircle(
                    lock.copy(alpha = (1f - phase) * 0.28f * conf),
                    radius = baseR * (0.6f + phase * 0.95f),
                    center = center,
                    style = Stroke(2f)
                )
            }
        }

        // эмиссия core — пятно яркости в центре, пульс по уровню звука
        val core = Brush.radialGradient(
            colors = listOf(ringColor.copy(alpha = 0.22f * (0.3f + v.level)), Color.Transparent),
            center = center, radius = baseR * 0.75f
        )
        drawCircle(core, baseR * 0.75f, center)
        // тёмный центр под меткой процента
        drawCircle(panelDeep, baseR * 0.34f, center)
        drawCircle(panelEdge, baseR * 0.34f, center, style = Stroke(1.5f))

        // ── внутреннее кольцо уверенности: дуга по % ────────────────────────
        drawArc(
            color = ringColor,
            startAngle = -90f, sweepAngle = 360f * conf, useCenter = false,
            topLeft = Offset(cx - baseR * 0.44f, cy - baseR * 0.44f),
            size = Size(baseR * 0.88f, baseR * 0.88f),
            style = Stroke(3f)
        )

        // ── бегущее по кругу пунктирное кольцо ──────────────────────────────
        drawCircle(
            accentDim.copy(alpha = 0.5f), baseR, center,
            style = Stroke(
                1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 10f), (t * 20f) % 16f)
            )
        )

        // ── центральная надпись: %, метка, альт ─────────────────────────────
        drawCenterReadout(v, cx, cy, baseR, ringColor)
    }
}

/**
 * Stacks up to three centred lines below the centre at 0.10, 0.30 and 0.44 of the radius, each
 * smaller than the one before; the alternative line turns alarm-coloured when altFerrous is set.
 */
private fun DrawScope.drawCenterReadout(
    v: Visual, cx: Float, cy: Float, r0: Float, ringColor: Color
) {
    // toInt truncates, so 0.999 reads as 99%.
    val pct = "${(v.confidence * 100f).toInt()}%"
    canvasText(
        text = pct, x = cx, y = cy + r0 * 0.10f,
        color = ringColor, sizePx = r0 * 0.30f, bold = true
    )
    if (v.label.isNotBlank()) {
        canvasText(
            text = v.label.take(22), x = cx, y = cy + r0 * 0.30f,
            color = textMain, sizePx = r0 * 0.12f
        )
    }
    // The alternative is shown only when it has a name and a positive confidence; names are cut to
    // 16 characters, and main labels to 22.
    if (v.altLabel.isNotBlank() && v.altConfidence > 0f) {
        canvasText(
            text = "или ${v.altLabel.take(16)} ${(v.altConfidence * 100).toInt()}%",
            x = cx, y = cy + r0 * 0.44f,
            color = if (v.altFerrous) alarm else textDim,
            sizePx = r0 * 0.085f
        )
    }
}
