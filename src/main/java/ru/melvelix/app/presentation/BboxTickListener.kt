package ru.melvelix.app.presentation

import androidx.compose.runtime.MutableIntState
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent

// Bumps the bbox tick on every scroll and zoom so the visible area is read again.
class BboxTickListener internal constructor(private val bboxTick: MutableIntState) : MapListener {
    override fun onScroll(e: ScrollEvent?): Boolean {
        // Only the change matters, not the value; overflow still changes it.
        bboxTick.value++; return false
    }
    override fun onZoom(e: ZoomEvent?): Boolean {
        bboxTick.value++; return false
    }
}
