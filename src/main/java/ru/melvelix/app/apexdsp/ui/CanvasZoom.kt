package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Remembers a [ZoomState] across recompositions and configuration changes.
 */
@Composable
fun rememberZoomState(): ZoomState =
    rememberSaveable(saver = ZoomState.Saver) { ZoomState() }

/**
 * Attaches multi-touch zoom/pan behaviour to any Canvas via Compose gesture detection.
 */
fun Modifier.canvasZoom(state: ZoomState): Modifier = pointerInput(state) {
    // Rotation is discarded and zoom arrives as a per-event factor; keying pointerInput on state
    // restarts this loop when another state is passed.
    detectTransformGestures { centroid, pan, zoom, _ ->
        state.apply(centroid, pan, zoom, size.width.toFloat(), size.height.toFloat())
    }
}
