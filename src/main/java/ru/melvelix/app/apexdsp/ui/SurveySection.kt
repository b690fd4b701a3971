/*
 * Draws a depth cross-section along one survey lane. The field is sampled into a COLS×ROWS grid,
 * and iso-lines are traced at nine levels and drawn over layered soil bands. Targets are marked
 * inside a clipped area that zooms and pans. Contours and targets are cached by `remember`, so a
 * redraw from zoom, pan or the clock reuses them. Depth scales and captions are drawn afterwards,
 * outside the clip and unaffected by zoom.
 */
package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import kotlin.math.min
import ru.melvelix.app.apexdsp.survey.Contours
import ru.melvelix.app.apexdsp.survey.Detection
import ru.melvelix.app.apexdsp.survey.Plot
import ru.melvelix.app.apexdsp.survey.SurveyField

private const val COLS = 160
private const val ROWS = 64
/**
 * Depth that fills the full content height; the section grid, target placement and scale ticks all
 * share it.
 */
private const val MAX_DEPTH_CM = 60.0

/**
 * Поперечный разрез по выбранному проходу: ось X — вдоль трассы,
 * ось Y — глубина от поверхности (сверху вниз). Подповерхностный слой — base, поверх намываются изолинии
 * амплитуды отражения (contour-map, не закрашенный heatmap), а цели
 * отмечены силуэтом, именем и глубиной.
 */
@Composable
fun SurveySection(
    plot: Plot,
    field: SurveyField,
    detections: List<Detection>,
    lane: Int,
    zoomState: ZoomState,
    modifier: Modifier = Modifier,
) {
    val clock = rememberFrameClock()
    val maxPeak = field.maxPeak
    // Recomputed only when the lane, detections or the field's peak amplitude change.
    val contours = remember(lane, detections, maxPeak) {
        val sec = field.section(lane, detections, COLS, ROWS, MAX_DEPTH_CM)
        val levels = Contours.levels(9, 0.12f, 0.95f)
        levels.map { it to Contours.trace(sec, COLS, ROWS, it) }
    }
    val targets = remember(lane, detections) { field.sectionTargets(lane, detections) }
    val z = zoomState.zoom
    val pan = zoomState.pan

    Canvas(modifier.canvasZoom(zoomState)) {
        // Reading the clock value inside the draw block ties this canvas to it, so it redraws
        // whenever the value changes.
        clock.longValue
        // UI unit relative to a 900 px reference, e.g. a 1800×900 canvas gives s = 1.
        val s = min(size.width, size.height) / 900f
        // Strokes and text grow with zoom but stop growing past 3×.
        val contentScale = z.coerceIn(1f, 3f) * s
        val padL = 42f * s
        val padT = 18f * s
        val contentW = size.width - padL - 12f * s
        val contentH = size.height - padT - 34f * s
        // Nothing is drawn when the padding leaves no room.
        if (contentW <= 0f || contentH <= 0f) return@Canvas

        val w = contentW * z
        val h = contentH * z
        // Keeps the zoomed content centred on the unzoomed box; e.g. with z = 2 and no pan, ox =
        // padL − contentW/2.
        val ox = padL + (contentW - w) / 2f + pan.x * z
        val oy = padT + (contentH - h) / 2f + pan.y * z

        // весь разрез по глубине — на контент с зумом/пэном, шкалы поверх него
        clipRect(padL, padT, padL + contentW, padT + contentH, ClipOp.Intersect) {
            drawRect(soilBase, Offset(ox, oy), Size(w, h))
            // подповерхностные слои: верхняя треть — гумусный горизонт, ниже — более плотный
            drawRect(soilLoam, Offset(ox, oy), Size(w, h * 0.7f))
            drawRect(soilHumus, Offset(ox, oy), Size(w, h * 0.33f))
            // тонкая дёрн-полоска под поверхностью
            drawRect(soilTurf, Offset(ox, oy), Size(w, h * 0.08f))
            // изолинии амплитуды отражения
            for ((level, segs) in contours) {
                val col = contourColor(level)
                // Higher levels get thicker lines, e.g. level 0.12 → 1.15 and 0.95 → 2.90, before
                // scaling.
                val stroke = 0.9f + level * 2.1f
                for (g in segs) {
                    // The +0.5 places segment ends at cell centres before they are mapped onto the
                    // zoomed width and height.
                    val x1 = g.x1 + 0.5f; val y1 = g.y1 + 0.5f
                    val x2 = g.x2 + 0.5f; val y2 = g.y2 + 0.5f
                    drawLine(
                        col,
                        Offset(ox + x1 / COLS * w, oy + y1 / ROWS * h),
                        Offset(ox + x2 / COLS * w, oy + y2 / ROWS * h),
                        strokeWidth = stroke * contentScale,
                    )
                }
            }
            // цели: силуэт на глубине, подпись — если у цели есть имя
            for (d in targets) {
                // A target with no positive depth is drawn at 20 cm, and any depth is clamped to
                // 1–60 cm.
                val depth = if (d.depthCm > 0) d.depthCm.toDouble() else 20.0
                val dz = depth.coerceIn(1.0, MAX_DEPTH_CM)
                // Along-track position is the fraction d.y / plot.length of the zoomed width.
                val cx = ox + (d.y / plot.length).toFloat() * w
                val cy = oy + (dz / MAX_DEPTH_CM).toFloat() * h
                // Silhouette size is capped so it stays at most 7 % of the section height.
                val size2 = min(h * 0.07f, 26f * contentScale)
                silhouette(d.cls, cx, cy, size2, colorOf(d.cls), 0.9f, 0f)
                if (d.label.isNotBlank()) {
                    canvasText(d.label.take(16), cx, cy - size2 - 7f * contentScale, colorOf(d.cls), 19f * contentScale, bold = true)
                }
                canvasText("${dz.toInt()} см", cx, cy + size2 + 17f * contentScale, textDim, 17f * contentScale)
            }
        }

        // Drawn after the clip with the unzoomed box, so the scales stay fixed while the content
        // zooms.
        drawSectionScales(this, plot, lane, padL, padT, contentW, contentH, s, z)
    }
}

private fun drawSectionScales(d: DrawScope, plot: Plot, lane: Int, padL: Float, padT: Float, w: Float, h: Float, ui: Float, z: Float) = with(d) {
    drawRect(panelEdge, Offset(padL, padT), Size(w, h), style = Stroke(1.2f * ui))
    for (m in intArrayOf(0, 20, 40, 60)) {
        // Ticks every 20 cm, e.g. 20 cm lands one third of the way down.
        val y = padT + (m / MAX_DEPTH_CM).toFloat() * h
        drawLine(panelEdge, Offset(padL - 6f * ui, y), Offset(padL, y), strokeWidth = 1.5f * ui)
        canvasText("$m", padL - 10f * ui, y + 7f * ui, textMain, 23f * ui, TextAnchor.RIGHT)
    }
    canvasText("см", padL - 10f * ui, padT - 5f * ui, textDim, 20f * ui, TextAnchor.RIGHT)
    // The lane index is zero-based and is shown from 1.
    canvasText("проход ${lane + 1}", padL + 4f * ui, padT - 5f * ui, accent, 23f * ui, TextAnchor.LEFT, bold = true)
    // The zoom factor is shown only when it is noticeably above 1.
    if (z > 1.02f) {
        canvasText("×%.1f".format(z), padL + w, padT - 5f * ui, accent, 22f * ui, TextAnchor.RIGHT, bold = true)
    }
    canvasText("0", padL, size.height - 10f * ui, textMain, 23f * ui, TextAnchor.LEFT)
    canvasText("${plot.length.toInt()} м", padL + w, size.height - 10f * ui, textMain, 23f * ui, TextAnchor.RIGHT)
    canvasText("реконструкция по откликам, а не просвечивание грунта", padL + w / 2f, size.height - 10f * ui, textDim, 18f * ui, alpha = 0.7f)
}
