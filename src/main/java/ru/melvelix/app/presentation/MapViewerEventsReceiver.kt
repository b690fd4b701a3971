/*
 * Turns osmdroid tap callbacks into Compose state that the screen observes. A tap ends at the
 * first hit, which goes into skyInfo or osmInfo, and a handled event returns true.
 */
package ru.melvelix.app.presentation

import androidx.compose.runtime.MutableState
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import ru.melvelix.app.osm.OsmInfo
import ru.melvelix.app.osm.OsmLayer
import ru.melvelix.app.osm.OsmOverlay
import ru.melvelix.app.sky.SubStellarOverlay

// Single tap: sky overlay hit first, then the OSM layers from top to bottom.
// Long press marks the point to add, unless restricted.
class MapViewerEventsReceiver internal constructor(
    private val skyOverlayRef: Array<SubStellarOverlay?>,
    private val osmOverlays: Map<OsmLayer, OsmOverlay>,
    private val mapView: MapView,
    private val skyInfo: MutableState<Any?>,
    private val osmInfo: MutableState<Pair<OsmInfo, GeoPoint>?>,
    private val restricted: Boolean,
    private val addAt: MutableState<GeoPoint?>,
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
        if (p != null) {
            val sky = skyOverlayRef[0]
            if (sky != null) {
                // Sky hits are tested in screen pixels, so the geo point is projected with the
                // map's current projection first.
                val point = mapView.projection.toPixels(p, null)
                val o = sky.hit(point.x.toFloat(), point.y.toFloat())
                if (o != null) { skyInfo.value = o; return true }
            }
        }
        // A null point, or no loaded layers, leaves the tap unhandled.
        if (p == null || osmOverlays.isEmpty()) return false
        // The layers are walked from the last OsmLayer entry back to the first, so a later entry
        // wins when overlays overlap.
        for (layer in OsmLayer.entries.reversed()) {
            val info = osmOverlays[layer]?.hit(mapView, p) ?: continue
            // The tap point is stored with the info.
            osmInfo.value = info to p
            return true
        }
        return false
    }

    override fun longPressHelper(p: GeoPoint?): Boolean {
        // When restricted, addAt keeps its old value and false is returned. Otherwise a null point
        // is stored as is.
        return if (!restricted) { addAt.value = p; true } else false
    }
}
