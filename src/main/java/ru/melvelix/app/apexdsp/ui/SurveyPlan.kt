/*
 * Draws a top-down map of a survey plot on a Compose canvas: field contour lines, a metre grid,
 * lane lines, the walked path, detection markers, the operator cursor, then a frame with a
 * one-metre scale bar. SurveyPlan reads a frame clock inside the Canvas lambda and passes the zoom
 * and pan from ZoomState to drawPlan. drawPlan builds one plot-to-screen mapping (sx, sy) and
 * hands it to the private helpers, so every layer shares the same scale and offset. Layers are
 * drawn in call order, later ones on top, inside a clip to the canvas bounds.
 */
package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import ru.melvelix.app.apexdsp.survey.Contours
import ru.melvelix.app.apexdsp.survey.Detection
import ru.melvelix.app.apexdsp.survey.Plot
import ru.melvelix.app.apexdsp.survey.Point
import ru.melvelix.app.apexdsp.survey.SurveyField

/** Карта съёмки: контуры сигнала под дорожками, отметки находок, позиция. */
@Composable
fun SurveyPlan(
    plot: Plot,
    field: SurveyField,
    detections: List<Detection>,
    position: Point,
    course: Double,
    speed: Double,
    activeLane: Int,
    zoomState: ZoomState,
    modifier: Modifier = Modifier,
) {
    val clock = rememberFrameClock()          // часы кадров — перерисовка каждый кадр
    Canvas(modifier.canvasZoom(zoomState)) {
        // Reading the clock value inside the draw lambda ties the draw phase to it, so every clock
        // tick invalidates and redraws the canvas.
        clock.longValue
        drawPlan(plot, field, detections, position, course, activeLane, zoomState.zoom, zoomState.pan)
    }
}

fun DrawScope.drawPlan(
    plot: Plot,
    field: SurveyField,
    detections: List<Detection>,
    position: Point?,
    course: Double,
    activeLane: Int,
    zoom: Float = 1f,
    pan: Offset = Offset.Zero,
    path: List<Point> = emptyList(),
) {
    // u is the size unit for strokes and text: the shorter canvas side over 900, so a 450 px side
    // gives u = 0.5.
    val u = min(size.width, size.height) / 900f
    // Масштаб геометрии умеренный: панорама — общий план, а не крупный план.
    // При зуме геометрия чуть растёт (чтобы был смысл зумить), но без лишнего.
    val s = u * zoom.coerceIn(1f, 3f)
    val pad = 40f * u
    // Pixels per metre that fit both plot sides inside the padding. On a 1000×800 canvas, pad is
    // about 35.6; for a 20×10 m plot this gives min(928.9/20, 728.9/10) = 46.4.
    val baseScale = minOf((size.width - 2 * pad) / plot.width.toFloat(), (size.height - 2 * pad) / plot.length.toFloat())
    val scale = baseScale * zoom
    val pw = plot.width.toFloat() * scale
    val ph = plot.length.toFloat() * scale
    // The plot is centred first, then shifted by pan. Pan is multiplied by zoom, so it is stored
    // in unzoomed pixels.
    val ox = (size.width - pw) / 2f + pan.x * zoom
    val oy = (size.height - ph) / 2f + pan.y * zoom

    fun sx(x: Double) = ox + x.toFloat() * scale
    // Screen y grows downward, so plot y is measured up from the bottom edge oy + ph.
    fun sy(y: Double) = oy + ph - y.toFloat() * scale     // y плана — снизу вверх

    // ── зажимаем отрисовку в границы холста ──
    clipRect(0f, 0f, size.width, size.height, ClipOp.Intersect) {
        drawRect(panelDeep, Offset(ox, oy), Size(pw, ph))

        // ── контуры сигнала: изолинии поля ──
        val cell = field.cell
        // Segment ends are cell indices; adding 0.5 puts them on cell centres before scaling by
        // the cell size into metres. Stroke width grows with level, from 0.9u at level 0 to 2.8u
        // at level 1.
        for ((level, segs) in field.contourSet(Contours.levels())) {
            val col = contourColor(level)
            val lw = (0.9f + level * 1.9f) * u
            for (sg in segs) drawLine(col,
                Offset(sx((sg.x1 + 0.5f) * cell), sy((sg.y1 + 0.5f) * cell)),
                Offset(sx((sg.x2 + 0.5f) * cell), sy((sg.y2 + 0.5f) * cell)), lw)
        }

        // сетка в метрах
        drawGrid(plot, ::sx, ::sy, ox, oy, pw, ph, u)

        // дорожки
        drawLanes(plot, activeLane, ::sx, oy, ph, u)

        // пройденный путь
        for (i in 1 until path.size) drawLine(accentBright.copy(alpha = 0.6f),
            Offset(sx(path[i - 1].x), sy(path[i - 1].y)), Offset(sx(path[i].x), sy(path[i].y)), strokeWidth = 2f * u)

        // находки
        drawDetections(detections, ::sx, ::sy, s)

        // оператор (вектор курса)
        if (position != null) drawOperator(position, course, ::sx, ::sy, scale, s)
    }

    // рамка и масштаб
    drawFrameAndScale(ox, oy, pw, ph, baseScale, u, zoom)
}

/** Цвет изолинии по уровню сигнала. */
fun contourColor(level: Float): Color {
    val t = level.coerceIn(0f, 1f)
    // Three colour bands, each blended with mix over its own range. For level 0.6 the second band
    // applies, with fraction (0.6 − 0.45)/0.35 ≈ 0.43; alpha is 0.45 + 0.6 × 0.55 = 0.78.
    val base = when {
        t < 0.45f -> mix(accentDim, accent, t / 0.45f)
        t < 0.80f -> mix(accent, accentBright, (t - 0.45f) / 0.35f)
        else -> mix(accentBright, lock, (t - 0.80f) / 0.20f)
    }
    return base.copy(alpha = 0.45f + t * 0.55f)
}

private fun DrawScope.drawGrid(
    plot: Plot, sx: (Double) -> Float, sy: (Double) -> Float,
    ox: Float, oy: Float, pw: Float, ph: Float, u: Float,
) {
    // Grid lines are 5 m apart on plots wider than 24 m and 1 m apart otherwise. Lines start one
    // step in and stop before the far edge, so the plot edges are left to the frame.
    val step = if (plot.width > 24) 5.0 else 1.0
    var d = step
    while (d < plot.width) {
        drawLine(panelEdge.copy(alpha = 0.5f), Offset(sx(d), oy), Offset(sx(d), oy + ph), strokeWidth = 1f * u)
        d += step
    }
    d = step
    while (d < plot.length) {
        drawLine(panelEdge.copy(alpha = 0.5f), Offset(ox, sy(d)), Offset(ox + pw, sy(d)), strokeWidth = 1f * u)
        d += step
    }
    canvasText("0", ox - 8f * u, oy + ph + 24f * u, textMain, 24f * u, TextAnchor.RIGHT, mono = true)
    canvasText("${plot.width.toInt()} м", ox + pw, oy + ph + 26f * u, textMain, 24f * u, TextAnchor.RIGHT, mono = true)
    canvasText("${plot.length.toInt()} м", ox - 10f * u, oy + 10f * u, textMain, 24f * u, TextAnchor.RIGHT, mono = true)
}

private fun DrawScope.drawLanes(
    plot: Plot, active: Int, sx: (Double) -> Float,
    oy: Float, ph: Float, u: Float,
) {
    // Lanes are full-height vertical lines. The active lane is solid and twice as thick; the
    // others are dashed 5u on, 9u off. An active index matching no lane leaves every lane dashed.
    for (i in 0 until plot.laneCount) {
        val x = sx(plot.laneX(i))
        val isActive = i == active
        drawLine(
            if (isActive) accent.copy(alpha = 0.55f) else panelEdge.copy(alpha = 0.35f),
            Offset(x, oy), Offset(x, oy + ph), strokeWidth = (if (isActive) 2f else 1f) * u,
            pathEffect = if (isActive) null else PathEffect.dashPathEffect(floatArrayOf(5f * u, 9f * u)),
        )
    }
}

private fun DrawScope.drawDetections(det: List<Detection>, sx: (Double) -> Float, sy: (Double) -> Float, u: Float) {
    for (d in det) {
        val x = sx(d.x); val y = sy(d.y)
        // Colour priority: a ferrous class wins over worthDigging, which wins over a non-blank
        // label.
        val color = when {
            d.cls.ferrous -> ferrous
            d.worthDigging -> find
            d.label.isNotBlank() -> accent
            else -> textDim
        }
        // The u received here is the zoom-scaled s, so the radius runs from 5s at strength 0 to
        // 14s at strength 1 (9.5s at 0.5).
        val r = (5f + d.strength.coerceIn(0f, 1f) * 9f) * u
        if (d.worthDigging) {                                   // лок: мягкое свечение
            drawCircle(
                Brush.radialGradient(listOf(lockGlow.copy(alpha = 0.35f), Color.Transparent),
                    center = Offset(x, y), radius = r * 3.2f),
                r * 3.2f, Offset(x, y),
            )
        }
        // A filled disc, a dark inner hole of 0.42 r, then an outline ring in full colour.
        drawCircle(color.copy(alpha = 0.85f), r, Offset(x, y))
        drawCircle(panelDeep, r * 0.42f, Offset(x, y))
        drawCircle(color, r, Offset(x, y), style = Stroke(1.4f * u))
        // подпись: метка или номер формы
        if (d.label.isNotBlank()) {
            // The label is cut to 18 characters and placed above the marker. Without a label, a
            // non-negative shape index is written inside the dark hole.
            canvasText(d.label.take(18), x, y - r - 8f * u, color, 20f * u)
        } else if (d.shapeIndex >= 0) {
            canvasText("${d.shapeIndex}", x, y + 7f * u, panelDeep, 17f * u, mono = true)
        }
    }
}

private fun DrawScope.drawOperator(
    p: Point, course: Double, sx: (Double) -> Float, sy: (Double) -> Float,
    scale: Float, u: Float,
) {
    val x = sx(p.x); val y = sy(p.y)
    // The cone radius is 0.9 m on the plot, so it grows with zoom. course is in radians. drawArc
    // measures angles clockwise from 3 o'clock, so the 100° sweep from −140° + course centres on
    // −90° + course; at course 0 it points straight up.
    val reach = 0.9f * scale                                        // радиус конуса
    // мягкий конус обзора
    drawArc(
        Brush.radialGradient(listOf(accent.copy(alpha = 0.22f), Color.Transparent),
            center = Offset(x, y), radius = reach),
        startAngle = -140f + Math.toDegrees(course).toFloat(), sweepAngle = 100f, useCenter = true,
        topLeft = Offset(x - reach, y - reach), size = Size(reach * 2, reach * 2),
    )
    // треугольник-курсор
    val a = course             // компас→экран
    val arm = 16f * u
    val tri = Path().apply {
        // The tip lies arm pixels along the heading; with sin for x and −cos for y, a = 0 points
        // up. The two base corners sit 2.5 rad to either side at 0.7 arm.
        moveTo(x + sin(a).toFloat() * arm, y - cos(a).toFloat() * arm)
        lineTo(x + sin(a + 2.5).toFloat() * arm * 0.7f, y - cos(a + 2.5).toFloat() * arm * 0.7f)
        lineTo(x + sin(a - 2.5).toFloat() * arm * 0.7f, y - cos(a - 2.5).toFloat() * arm * 0.7f)
        close()
    }
    drawPath(tri, accentBright)
    drawPath(tri, panelDeep, style = Stroke(1.2f * u))
    drawCircle(accentBright.copy(alpha = 0.25f), 20f * u, Offset(x, y))
}

private fun DrawScope.drawFrameAndScale(
    ox: Float, oy: Float, pw: Float, ph: Float, baseScale: Float, u: Float, zoom: Float,
) {
    drawRect(panelEdge, Offset(ox, oy), Size(pw, ph), style = Stroke(1.5f * u))
    // уголки рамки
    val c = 16f * u
    // Each pair is a corner and the inward direction along both edges, so every corner gets two
    // accent ticks of length 16u.
    for ((corner, dir) in listOf(
        Offset(ox, oy) to Offset(1f, 1f), Offset(ox + pw, oy) to Offset(-1f, 1f),
        Offset(ox, oy + ph) to Offset(1f, -1f), Offset(ox + pw, oy + ph) to Offset(-1f, -1f),
    )) {
        drawLine(accent, corner, Offset(corner.x + dir.x * c, corner.y), strokeWidth = 2.5f * u)
        drawLine(accent, corner, Offset(corner.x, corner.y + dir.y * c), strokeWidth = 2.5f * u)
    }
    // масштаб — 1 метр по карте (учитывает зум)
    val segLen = baseScale * zoom
    val sx0 = ox + 12f * u
    val sy0 = oy + ph - 14f * u
    // A translucent backing rectangle keeps the bar and its label readable over contours.
    drawRect(panelDeep.copy(alpha = 0.55f), Offset(sx0 - 6f * u, sy0 - 26f * u), Size(segLen + 12f * u, 34f * u))
    drawLine(textMain, Offset(sx0, sy0), Offset(sx0 + segLen, sy0), strokeWidth = 2f * u)
    drawLine(textMain, Offset(sx0, sy0 - 4f * u), Offset(sx0, sy0 + 4f * u), strokeWidth = 2f * u)
    drawLine(textMain, Offset(sx0 + segLen, sy0 - 4f * u), Offset(sx0 + segLen, sy0 + 4f * u), strokeWidth = 2f * u)
    canvasText("1 м", sx0 + segLen / 2f, sy0 - 9f * u, textMain, 22f * u, mono = true)
    // The zoom factor appears only above 1.02, with one decimal, right-aligned to the canvas edge
    // on the bar's baseline.
    if (zoom > 1.02f) {
        canvasText("×${"%.1f".format(zoom)}", size.width - 12f * u, sy0, accent, 19f * u, TextAnchor.RIGHT, mono = true)
    }
}
