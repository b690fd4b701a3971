package ru.melvelix.app.apexdsp.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.ln
import kotlin.math.pow
import ru.melvelix.app.apexdsp.Visual

/** Waterfall on the tactical-HUD palette. Peaks go gold; capture is box-plus-label.
 *  The bitmap is refilled and redrawn on every frame tick.
 *  Frequency axis runs log. */
@Composable
fun TacticalWaterfall(v: Visual, modifier: Modifier = Modifier) {
    val ticks = rememberFrameClock()
    // Keyed on bins and rows, so the pixel buffer and bitmap are rebuilt together; setPixels with
    // stride bins needs at least bins*rows entries.
    val pixels = remember(v.bins, v.rows) { IntArray(v.bins * v.rows) }
    val heat = remember(v.bins, v.rows) { Bitmap.createBitmap(v.bins, v.rows, Bitmap.Config.ARGB_8888) }
    val heatImage = remember(heat) { heat.asImageBitmap() }

    Canvas(modifier) {
        // Reading the frame clock here makes this draw block re-run on every tick, so the bitmap
        // is refilled even when nothing else changes.
        ticks.longValue
        fillPixels(v, pixels)
        heat.setPixels(pixels, 0, v.bins, 0, 0, v.bins, v.rows)

        // The bottom 26 px are left for the axis labels drawn at height - 8.
        val plotH = size.height - 26f
        drawImage(
            heatImage,
            srcOffset = IntOffset(0, 0),
            srcSize = IntSize(v.bins, v.rows),
            dstOffset = IntOffset(0, 0),
            dstSize = IntSize(size.width.toInt(), plotH.toInt()),
            filterQuality = FilterQuality.Low,
        )

        drawGrid(plotH)
        drawCapture(v, plotH)
    }
}

private fun fillPixels(v: Visual, out: IntArray) {
    val bins = v.bins
    for (row in 0 until v.rows) {
        val off = v.rowOffset(row) * bins
        val dst = row * bins
        val locked = v.rowConfidence[v.rowOffset(row)]
        for (b in 0 until bins) {
            out[dst + b] = colorFor(v.waterfall[off + b], locked)
        }
    }
}

/** Heat ramp: dark brown to amber to gold to white-hot.
 *
 *  [locked] is the row's confidence; above 0.15 the row is tinted toward a pale highlight. */
private fun colorFor(value: Float, locked: Float): Int {
    val t = value.coerceIn(0f, 1f)
    val r: Int; val g: Int; val b: Int
    when {
        t < 0.45f -> {
            val k = t / 0.45f
            r = (20 + 42 * k).toInt(); g = (11 + 26 * k).toInt(); b = (4 + 11 * k).toInt()
        }
        t < 0.80f -> {
            val k = (t - 0.45f) / 0.35f
            r = (62 + 143 * k).toInt(); g = (37 + 114 * k).toInt(); b = (15 + 15 * k).toInt()
        }
        else -> {
            val k = (t - 0.80f) / 0.20f
            // At t = 1 this gives (255, 246, 214), the same colour the highlight blends toward, so
            // the two ramps meet at the hot end.
            r = (205 + 50 * k).toInt(); g = (151 + 95 * k).toInt(); b = (30 + 184 * k).toInt()
        }
    }
    // Confident rows are blended toward the highlight in proportion to their intensity.
    val a = if (locked > 0.15f) locked.coerceIn(0f, 1f) * 0.6f else 0f
    // With locked = 0.5, a = 0.3: the base colour is kept at 70% and the highlight is added scaled
    // by t, so dark cells stay dark.
    return if (a > 0f) {
        val k = 1f - a
        val rr = (r * k + 255 * a * t).toInt()
        val gg = (g * k + 246 * a * t).toInt()
        val bb = (b * k + 214 * a * t).toInt()
        (0xFF shl 24) or (rr.coerceIn(0, 255) shl 16) or (gg.coerceIn(0, 255) shl 8) or bb.coerceIn(0, 255)
    } else {
        (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
    }
}

private val loBin = 60f
private val hiBin = 6000f

/** Log mapping of a frequency onto 0..1 across the plot. */
private fun xOfHz(hz: Float): Float {
    // Ratio hiBin/loBin is 100, so 600 Hz lands at ln(10)/ln(100) = 0.5; anything below 60 Hz or
    // above 6000 Hz is pinned to an edge.
    val t = (ln(hz / loBin) / ln(hiBin / loBin)).toFloat()
    return t.coerceIn(0f, 1f)
}

private fun hzOfX(t: Float): Float = loBin * (hiBin / loBin).toDouble().pow(t.toDouble()).toFloat()

private fun DrawScope.drawGrid(plotH: Float) {
    // Tick frequencies in Hz.
    val hz = floatArrayOf(100f, 300f, 1000f, 3000f, 6000f)
    for (f in hz) {
        val x = xOfHz(f) * size.width
        drawLine(accentDim.copy(alpha = 0.22f), Offset(x, 0f), Offset(x, plotH), strokeWidth = 1f)
        val label = if (f >= 1000f) "${(f / 1000f).toInt()}к" else "${f.toInt()}"
        canvasText(label, x, size.height - 8f, textDim, sizePx = 20f)
    }
    canvasText("Гц", size.width - 14f, size.height - 8f, textDim, sizePx = 18f, anchor = TextAnchor.RIGHT)
    // Hairline frame around the plot area.
    drawRect(panelEdge, Offset(0f, 0f), Size(size.width, plotH), style = Stroke(1f))
}

/** A rectangle around the bins that carry the current lock, with a name above it. */
private fun DrawScope.drawCapture(v: Visual, plotH: Float) {
    // First run of confident rows, tolerating gaps of up to six rows.
    var newest = -1; var oldest = -1
    for (row in 0 until v.rows) {
        if (v.rowConfidence[v.rowOffset(row)] > 0.2f) {
            if (oldest < 0) oldest = row
            newest = row
        } else if (oldest >= 0 && row - newest > 6) break
    }
    // Requires at least two confident rows; a single row draws no box.
    if (oldest < 0 || newest <= oldest) return

    // Find the bins carrying most of the energy across that block, and take their span.
    val energy = FloatArray(v.bins)
    for (row in oldest..newest) {
        val off = v.rowOffset(row) * v.bins
        for (b in 0 until v.bins) energy[b] += v.waterfall[off + b]
    }
    var peak = 0f
    // Sums become per-row averages before the peak is taken, so the 0.05 floor does not depend on
    // block height.
    for (b in 0 until v.bins) { energy[b] /= (newest - oldest + 1); if (energy[b] > peak) peak = energy[b] }
    if (peak < 0.05f) return
    val cut = peak * 0.55f
    var first = -1; var last = -1
    // The span runs from the first to the last bin at or above 55% of peak, so weaker bins between
    // them are included.
    for (b in 0 until v.bins) if (energy[b] >= cut) { if (first < 0) first = b; last = b }
    if (first < 0) return

    val rowH = plotH / v.rows
    val binW = size.width / v.bins
    // Pad the box on every side, clamped to the plot.
    val padX = 6f
    val left = (first * binW - padX).coerceAtLeast(0f)
    val w = (((last - first + 1) * binW) + padX * 2).coerceAtMost(size.width - left)
    // The same 6 px pad is used vertically, clamped to the top of the plot.
    val top = (oldest * rowH - padX).coerceAtLeast(0f)
    val h = (((newest - oldest + 1) * rowH) + padX * 2).coerceAtMost(plotH - top)

    // Frame opacity follows the overall confidence.
    val faith = v.confidence.coerceIn(0f, 1f)
    val frame = lock.copy(alpha = 0.35f + faith * 0.55f)
    drawRect(frame, Offset(left, top), Size(w, h), style = Stroke(1.6f))

    // Corner brackets on top of the frame.
    val b = 16f.coerceAtMost(minOf(w, h) / 3f)
    for ((o, d) in listOf(Offset(left, top) to Offset(1f, 1f),
                          Offset(left + w, top) to Offset(-1f, 1f),
                          Offset(left, top + h) to Offset(1f, -1f),
                          Offset(left + w, top + h) to Offset(-1f, -1f))) {
        drawLine(lock, o, Offset(o.x + d.x * b, o.y), strokeWidth = 3f)
        drawLine(lock, o, Offset(o.x, o.y + d.y * b), strokeWidth = 3f)
    }

    // The name sits on a dark plate above the box, or below it when there is no room.
    val text = (v.label.ifBlank { "ЦЕЛЬ" }).uppercase()
    // Needs 34 px above the box for the 26 px label plate; otherwise the label goes below.
    val textY = if (top > 34f) top - 10f else top + h + 26f
    val tw = measureText(text, 26f, bold = true, letterSpacing = 0.1f)
    drawRect(panelDeep.copy(alpha = 0.78f), Offset(left - 2f, textY - 26f),
             Size(tw + 16f, 36f))
    canvasText(text, left + 6f, textY, lock, sizePx = 26f, anchor = TextAnchor.LEFT,
               bold = true, letterSpacing = 0.1f)
    // Confidence percentage and, when known, depth in centimetres.
    val tail = buildString {
        append((v.confidence * 100).toInt()).append('%')
        if (v.depthCm > 0) append(" · ").append(v.depthCm).append(" см")
    }
    canvasText(tail, left + tw + 20f, textY, find, sizePx = 23.4f, anchor = TextAnchor.LEFT)
}
