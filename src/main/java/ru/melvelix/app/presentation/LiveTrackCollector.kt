package ru.melvelix.app.presentation

import android.graphics.Color
import kotlinx.coroutines.flow.FlowCollector
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import ru.melvelix.app.tracker.TrackRecorder

// Keeps the live track polyline on the map in step with the recorder.
internal class LiveTrackCollector(
    private val mapRef: Array<MapView?>,
    private val liveTrackRef: Array<Polyline?>,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        // The Int is ignored; the emission only triggers a redraw, and the points come from the
        // recorder snapshot.
        val (_, on) = value
        // No map yet means the emission is dropped and nothing is cached.
        val map = mapRef[0] ?: return

        if (!on) {
            val existing = liveTrackRef[0]
            if (existing != null) {
                map.overlays.remove(existing)
                liveTrackRef[0] = null
                map.invalidate()
            }
            return
        }

        val snap = TrackRecorder.snapshot()
        // Two points are needed for a line; an existing polyline keeps its previous points.
        if (snap.size < 2) return

        // Live-трек — ОДНА Polyline: её точки перестраиваются на каждом тике,
        // а не добавляется по сегменту на тик.
        var poly = liveTrackRef[0]
        // Created once and cached, so switching off removes exactly this overlay.
        if (poly == null) {
            poly = Polyline(map).apply {
                outlinePaint.color = Color.parseColor("#FFE83D28")
                outlinePaint.strokeWidth = 8f
            }
            liveTrackRef[0] = poly
            map.overlays.add(poly)
        }
        poly!!.setPoints(snap.map { GeoPoint(it.lat, it.lon) })
        map.invalidate()
    }
}
