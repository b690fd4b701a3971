/*
 * Holds a zoom factor and pan offset in Compose float state, so reads during composition follow
 * their changes. apply folds one gesture step into these values, reset returns them to identity,
 * and Saver stores the three floats so the state can be restored.
 */
package ru.melvelix.app.apexdsp.ui

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.geometry.Offset

class ZoomState(zoom: Float = 1f, panX: Float = 0f, panY: Float = 0f) {
    private val zoomState = mutableFloatStateOf(zoom)
    private val panXState = mutableFloatStateOf(panX)
    private val panYState = mutableFloatStateOf(panY)

    var zoom: Float  get() = zoomState.floatValue;  private set(v) { zoomState.floatValue = v }
    var panX: Float  get() = panXState.floatValue;  private set(v) { panXState.floatValue = v }
    var panY: Float  get() = panYState.floatValue;  private set(v) { panYState.floatValue = v }

    val pan get() = Offset(panX, panY)
    val zoomed get() = zoom > 1.02f

    companion object {
        const val MAX = 8f
        val Saver = listSaver<ZoomState, Float>(
            save = { listOf(it.zoom, it.panX, it.panY) },
            restore = { ZoomState(it[0], it[1], it[2]) }
        )
    }

    fun reset() { zoom = 1f; panX = 0f; panY = 0f }

    /**
     * Keeps the content point under the centroid fixed while zoom changes within 1..MAX. For
     * example, zooming from 1 to 2 with the centroid 100 px right of centre gives f = -0.5, which
     * moves panX by -50. Drag is divided by the new zoom. Pan is then clamped to
     * ±width·(z−1)/(2z), which is ±100 for a width of 400 at zoom 2.
     */
    fun apply(centroid: Offset, drag: Offset, scale: Float, width: Float, height: Float) {
        val z = (zoom * scale).coerceIn(1f, MAX)
        val cx = centroid.x - width / 2f; val cy = centroid.y - height / 2f
        val f = 1f / z - 1f / zoom
        val px = panX + cx * f + drag.x / z
        val py = panY + cy * f + drag.y / z
        zoom = z
        val mx = width * (z - 1f) / (2f * z); val my = height * (z - 1f) / (2f * z)
        panX = px.coerceIn(-mx, mx); panY = py.coerceIn(-my, my)
    }
}
