/*
 * Feeds pinch and drag gestures into the caller's scale and offset states.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Масштаб (1..6) и сдвиг изображения жестами; при масштабе 1 сдвиг сбрасывается.
 */
private suspend fun PointerInputScope.zoomTransformGestures(
    scale: MutableFloatState,
    dx: MutableFloatState,
    dy: MutableFloatState,
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 6f)
        dx.floatValue += pan.x
        dy.floatValue += pan.y
        // Exact equality works because coerceIn returns 1f itself for any product below 1.
        if (scale.floatValue == 1f) {
            dx.floatValue = 0f
            dy.floatValue = 0f
        }
    }
}
