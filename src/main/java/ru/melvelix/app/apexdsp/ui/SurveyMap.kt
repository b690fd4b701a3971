package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.min
import ru.melvelix.app.apexdsp.survey.Detection
import ru.melvelix.app.apexdsp.survey.Plot
import ru.melvelix.app.apexdsp.survey.Point
import ru.melvelix.app.apexdsp.survey.SurveyField

/**
 * The live plan of a survey: [drawPlan]'s field, lanes and finds, with the walked [positions] and the walker at
 * their end, looking along [heading]. While [tracking] and zoomed in, the view follows the walker. A tap gives
 * [onTap] the plot point under the finger. [useMsip] and [msipAgcDb] are display options whose meaning nothing in
 * the app gives; the plain plan is drawn whatever they are.
 */
@Composable
fun SurveyMap(
    plot: Plot,
    field: SurveyField,
    positions: List<Point>,
    targets: List<Detection>,
    tracking: Boolean,
    onTap: (Point) -> Unit,
    zoom: ZoomState,
    heading: Double,
    useMsip: Boolean,
    msipAgcDb: Float,
    modifier: Modifier = Modifier,
) {
    val clock = rememberFrameClock()
    val walker = positions.lastOrNull()
    // The tap handler outlives this composition, so it reads the walker of the latest one.
    val latestWalker = rememberUpdatedState(walker)
    // Pixels per metre at zoom 1 and the plot's size on screen, as drawPlan lays it out.
    fun baseScale(w: Float, h: Float): Float {
        val pad = 40f * min(w, h) / 900f
        return minOf((w - 2 * pad) / plot.width.toFloat(), (h - 2 * pad) / plot.length.toFloat())
    }
    fun pan(w: Float, h: Float, walker: Point? = latestWalker.value): Offset {
        if (!tracking || walker == null || !zoom.zoomed) return zoom.pan
        // The pan that puts the walker in the middle of the view.
        val scale = baseScale(w, h) * zoom.zoom
        return Offset((plot.width.toFloat() * scale / 2f - walker.x.toFloat() * scale) / zoom.zoom,
            (walker.y.toFloat() * scale - plot.length.toFloat() * scale / 2f) / zoom.zoom)
    }
    Canvas(modifier.canvasZoom(zoom).pointerInput(plot, tracking) {
        detectTapGestures { t ->
            val w = size.width.toFloat(); val h = size.height.toFloat()
            val scale = baseScale(w, h) * zoom.zoom
            val p = pan(w, h)
            val ox = (w - plot.width.toFloat() * scale) / 2f + p.x * zoom.zoom
            val oy = (h - plot.length.toFloat() * scale) / 2f + p.y * zoom.zoom
            onTap(Point(((t.x - ox) / scale).toDouble(), ((oy + plot.length.toFloat() * scale - t.y) / scale).toDouble()))
        }
    }) {
        // Reading the frame clock redraws every frame, so field samples show as they come.
        clock.longValue
        val lane = if (tracking && walker != null) (walker.x / plot.laneWidth).toInt().coerceIn(0, plot.laneCount - 1) else -1
        drawPlan(plot, field, targets, walker, heading, lane, zoom.zoom, pan(size.width, size.height), positions)
    }
}
