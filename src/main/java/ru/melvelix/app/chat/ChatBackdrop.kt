/*
 * Draws the chat screen background: a skin-coloured vertical gradient under a procedural line
 * engraving, with the caller's content laid over it in a full-size Box. All paths are built once
 * in the drawWithCache block and drawn in onDrawBehind, so they sit beneath the content. The
 * private hill helper appends wobbly concentric contours to a list that the builder passes in. The
 * hills and the sigil positions draw from one seeded Random, so the order of those calls fixes the
 * whole picture.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import ru.melvelix.app.core.ui.theme.LocalSkin

/**
 * Фон экрана чата: вертикальный градиент скина и процедурная линейная гравюра — борозды полей,
 * холмы, хребет, пунктирная тропа, сигилы и солнце в нижнем правом углу. Геометрия строится в
 * `drawWithCache` и пересчитывается только при смене размера или золотого цвета скина.
 */
@Composable
fun ChatBackdrop(content: @Composable BoxScope.() -> Unit) {
    val skin = LocalSkin.current
    val gold = skin.gold
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(skin.backdropTop, skin.backdropBottom)))
            .drawWithCache {
                val w = size.width
                val h = size.height
                // The shorter side is the scale for every stroke, glyph and the sun, so the design
                // keeps its proportions on any aspect ratio; for 1080×2400 s is 1080 and lw is
                // about 2.4 px.
                val s = minOf(w, h)
                // Фиксированное зерно — рисунок одинаков при каждом построении.
                val rng = Random(1806)

                // Изборождённые поля (вертикальные борозды).
                val plowed = Path()
                val stripes = 6
                // The range 0..stripes gives seven lines, at x = 0, w/6 … w.
                for (i in 0..stripes) {
                    val x = w * i / stripes.toFloat()
                    plowed.moveTo(x, 0f)
                    // The control point shifts by (i − 3)·0.035·s, so left furrows bow left, right
                    // ones bow right and the middle one (i = 3) stays straight; i = 0 shifts by
                    // −0.105·s.
                    plowed.quadraticTo((i - stripes / 2f) * s * 0.035f + x, h / 2f, x, h)
                }
                // Поперечные борозды по всей высоте.
                repeat(10) { r ->
                    val yy = h * r / 9f
                    // yy = h·r/9 for r in 0..9, so the ten lines run from the top edge to the
                    // bottom edge inclusive.
                    plowed.moveTo(0f, yy)
                    // The control point lies 0.05·s above yy, so each line arches upward.
                    plowed.quadraticTo(w / 2f, yy - s * 0.05f, w, yy)
                }

                // Холмы — контурные формы в паутинной технике.
                val hills = buildList {
                    // Each call takes one rng float for its phase before the sigils take eighteen
                    // more; reordering or adding calls moves every hill shape and every sigil.
                    hill(rng, this, w * 0.22f, h * 0.30f, s * 0.30f, 5)
                    hill(rng, this, w * 0.80f, h * 0.58f, s * 0.24f, 4)
                    hill(rng, this, w * 0.35f, h * 0.86f, s * 0.20f, 4)
                }

                // Хребет — одна линия из двух кривых, выходящая за края.
                val ridge = Path().apply {
                    // Starting at −10 and ending at w + 10 keeps the round caps off the visible
                    // edges.
                    moveTo(-10f, h * 0.62f)
                    cubicTo(w * 0.25f, h * 0.52f, w * 0.45f, h * 0.78f, w * 0.68f, h * 0.70f)
                    cubicTo(w * 0.85f, h * 0.64f, w * 0.95f, h * 0.80f, w + 10f, h * 0.76f)
                }
                // Тропа (пунктир) вьётся по полям.
                val path = Path().apply {
                    moveTo(w * 0.05f, h * 0.10f)
                    cubicTo(w * 0.40f, h * 0.18f, w * 0.30f, h * 0.45f, w * 0.62f, h * 0.40f)
                    cubicTo(w * 0.85f, h * 0.37f, w * 0.78f, h * 0.20f, w * 0.97f, h * 0.14f)
                }
                // With s = 1080, dashes are about 23.8 px long and gaps about 15.1 px.
                val dash = PathEffect.dashPathEffect(floatArrayOf(s * 0.022f, s * 0.014f))

                // Сигилы — в случайных точках.
                val sigils = List(9) { Offset(rng.nextFloat() * w, rng.nextFloat() * h) }

                // The low alphas keep the engraving faint behind messages; only the ridge uses a
                // fixed colour instead of the skin's gold.
                val line = gold.copy(alpha = 0.055f)
                val hillStroke = gold.copy(alpha = 0.075f)
                val ridgeStroke = Color(0xFF9FB5AD).copy(alpha = 0.24f)
                val tracePath = gold.copy(alpha = 0.10f)
                val sigilDev = gold.copy(alpha = 0.13f)
                val sun = gold.copy(alpha = 0.10f)
                val lw = s * 0.0022f

                // Paths built above are reused on every draw, but the sigil triangles and star
                // paths below are allocated anew each time.
                onDrawBehind {
                    drawPath(plowed, line, style = Stroke(width = lw))

                    hills.forEach { drawPath(it, hillStroke, style = Stroke(width = lw * 1.2f)) }
                    drawPath(ridge, ridgeStroke, style = Stroke(width = lw * 3f, cap = StrokeCap.Round))
                    drawPath(
                        path, tracePath,
                        style = Stroke(width = lw * 1.6f, pathEffect = dash),
                    )

                    // Сигилы чередуются: треугольник с точкой и круг с перекрестьем.
                    sigils.forEachIndexed { i, p ->
                        val glyph = s * 0.014f
                        // Nine sigils give five triangles (even indices) and four crossed circles
                        // (odd ones).
                        when (i % 2) {
                            0 -> { // треугольник с точкой в центре
                                val tri = Path().apply {
                                    moveTo(p.x, p.y - glyph)
                                    // The apex sits one glyph above p and the base 0.6 glyph below
                                    // it, 1.8 glyph wide.
                                    lineTo(p.x + glyph * 0.9f, p.y + glyph * 0.6f)
                                    lineTo(p.x - glyph * 0.9f, p.y + glyph * 0.6f)
                                    close()
                                }
                                drawPath(tri, sigilDev, style = Stroke(width = lw * 1.4f))
                                drawCircle(sigilDev, radius = glyph * 0.18f, center = p)
                            }
                            else -> { // круг с перекрестьем по осям
                                drawCircle(sigilDev, radius = glyph * 0.55f, center = p, style = Stroke(width = lw * 1.3f))
                                drawLine(sigilDev, Offset(p.x - glyph, p.y), Offset(p.x + glyph, p.y), strokeWidth = lw)
                                drawLine(sigilDev, Offset(p.x, p.y - glyph), Offset(p.x, p.y + glyph), strokeWidth = lw)
                            }
                        }
                    }

                    // Солнце в нижнем правом углу, повёрнутое на -12°.
                    val sr = s * 0.34f
                    // The centre is inset 0.62·sr from the right and bottom, so the disc reaches
                    // 0.38·sr past both edges.
                    val c = Offset(w - sr * 0.62f, h - sr * 0.62f)
                    // Everything inside, including the rays and the loop, turns around the disc
                    // centre.
                    rotate(degrees = -12f, pivot = c) {
                        // диск
                        drawCircle(sun, radius = sr, center = c, style = Stroke(width = lw * 1.5f))
                        drawCircle(sun, radius = sr * 0.86f, center = c, style = Stroke(width = lw))
                        // лучи
                        repeat(72) { k ->
                            val a = (k * 5.0 * PI / 180.0)
                            // Angles run clockwise from straight up, because x uses sin and y
                            // subtracts cos. Every ninth ray (k = 0, 9 … 63, every 45°) starts at
                            // 0.78·sr, not 0.83·sr, so eight rays stand out longer. All rays end
                            // on the inner ring at 0.86·sr.
                            val len = if (k % 9 == 0) sr * 0.78f else sr * 0.83f
                            val p1 = Offset(c.x + (len * sin(a)).toFloat(), c.y - (len * cos(a)).toFloat())
                            val p2 = Offset(c.x + (sr * 0.86f * sin(a)).toFloat(), c.y - (sr * 0.86f * cos(a)).toFloat())
                            drawLine(sun, p1, p2, strokeWidth = lw)
                        }
                        // звезда из 8 лучей: левая половина залита, правая обведена
                        repeat(8) { k ->
                            val a = (k * PI / 4.0)
                            // Even k gives the four long points (0.74·sr, half-width 0.075·sr) on
                            // the axes; odd k gives the four short diagonal ones (0.46·sr).
                            val len = sr * if (k % 2 == 0) 0.74f else 0.46f
                            val hw = sr * if (k % 2 == 0) 0.075f else 0.055f
                            val tip = Offset(c.x + (len * sin(a)).toFloat(), c.y - (len * cos(a)).toFloat())
                            // l and r lie at a − 90° and a + 90°, so each point splits into two
                            // triangles on its axis; the left one is filled and the right one
                            // outlined.
                            val l = Offset(c.x + (hw * sin(a - PI / 2)).toFloat(), c.y - (hw * cos(a - PI / 2)).toFloat())
                            val r = Offset(c.x + (hw * sin(a + PI / 2)).toFloat(), c.y - (hw * cos(a + PI / 2)).toFloat())
                            val ls = Path().apply { moveTo(tip.x, tip.y); lineTo(l.x, l.y); lineTo(c.x, c.y); close() }
                            val rs = Path().apply { moveTo(tip.x, tip.y); lineTo(r.x, r.y); lineTo(c.x, c.y); close() }
                            drawPath(ls, sun)
                            drawPath(rs, sun, style = Stroke(width = lw))
                        }
                        // ядро
                        drawCircle(sun, radius = sr * 0.05f, center = c)
                        // петля над диском
                        val loop = sr * 0.045f
                        // A 280° sweep leaves an 80° gap. The box centres the loop 0.95·sr above
                        // c, between the inner ring and the outer disc.
                        drawArc(
                            sun, startAngle = 40f, sweepAngle = 280f, useCenter = false,
                            topLeft = Offset(c.x - loop, c.y - sr * 0.95f - loop),
                            size = Size(loop * 2, loop * 2),
                            style = Stroke(width = lw * 1.8f, cap = StrokeCap.Round),
                        )
                    }
                }
            },
        content = content,
    )
}

/** Замкнутый «паутинный» холм: несколько волнистых контуров от одного центра. */
private fun hill(rng: Random, into: MutableList<Path>, cx: Float, cy: Float, r: Float, rings: Int) {
    // One phase per hill is shared by all its rings, so the rings keep the same wobble and nest
    // inside each other.
    val phase = rng.nextFloat() * 10f
    repeat(rings) { ri ->
        val rr = r * (ri + 1) / rings.toFloat()
        val p = Path()
        // k runs to 72 inclusive, so the last point repeats the first (a = 2π) and close() adds no
        // visible segment.
        val steps = 72
        for (k in 0..steps) {
            val a = 2 * PI * k / steps
            // The two waves keep wob between 0.74 and 1.26, so the radius never goes negative.
            val wob = sin(3 * a + phase).toFloat() * 0.18f + 1f + cos(5 * a + phase * 1.7f).toFloat() * 0.08f
            val x = cx + (rr * wob * cos(a)).toFloat()
            // The 0.72 factor flattens each contour vertically into a wide oval.
            val y = cy + (0.72f * rr * wob * sin(a)).toFloat()
            if (k == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        p.close()
        // Rings are added innermost first: for rings = 4 and r = 0.24·s their radii are 0.06·s,
        // 0.12·s, 0.18·s and 0.24·s.
        into.add(p)
    }
}
