/*
 * Applies pinch zoom and pan gestures to the shared scale and offset states.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.imageViewerGestures(scale: MutableFloatState, offset: MutableState<Offset>) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 6f)
        // Zoom multiplies the scale within 1 to 6, so 4 × 2 gives 6. Pan is added only while
        // zoomed, and at scale 1 the offset snaps to zero.
        offset.value = if (scale.floatValue == 1f) Offset.Zero else offset.value + pan
    }
}
