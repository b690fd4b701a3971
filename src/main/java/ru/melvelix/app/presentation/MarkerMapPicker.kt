/*
 * Builds one osmdroid MapView in the AndroidView factory, with a tap overlay and a single pin, and
 * detaches it in onRelease. The factory runs once, while update puts the pin and the centre at
 * lat, lon after creation and on later recompositions.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import ru.melvelix.app.R

/**
 * A small osmdroid map (the viewer's OpenStreetMap base layer) of [heightDp] around the marker at [lat], [lon]; a tap
 * moves the pin there and hands the point to [onPick].
 */
@Composable
fun MarkerMapPicker(lat: Double, lon: Double, heightDp: Int, onPick: (Double, Double) -> Unit) {
    val ctx = LocalContext.current
    // The tap handler reads onPick through this, so a new lambda from the caller is used without
    // rebuilding the view.
    val pick by rememberUpdatedState(onPick)
    AndroidView(
        factory = {
            Configuration.getInstance().run {
                userAgentValue = ctx.packageName
                osmdroidBasePath = File(ctx.filesDir, "osmdroid")
                osmdroidTileCache = File(ctx.cacheDir, "osmdroid")
            }
            MapView(it).apply {
                // OpenStreetMap base at zoom 16; the centre and the pin come from update.
                setTileSource(BaseTiles.source(BaseLayer.TOPO))
                setMultiTouchControls(true)
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                controller.setZoom(16.0)
                val pin = Marker(this).apply {
                    icon = ContextCompat.getDrawable(ctx, R.drawable.ic_find_marker)
                    // Anchored at its bottom, so the pin's tip marks the point.
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    setInfoWindow(null)
                }
                overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                        pin.position = p
                        invalidate()
                        pick(p.latitude, p.longitude)
                        // Returning true consumes the tap.
                        return true
                    }
                    // Long presses are left unhandled.
                    override fun longPressHelper(p: GeoPoint) = false
                }))
                // Added last: update finds the pin as overlays.last().
                overlays.add(pin)
            }
        },
        update = { map ->
            val at = GeoPoint(lat, lon)
            (map.overlays.last() as Marker).position = at
            map.controller.setCenter(at)
        },
        onRelease = { it.onDetach() },
        modifier = Modifier.fillMaxWidth().height(heightDp.dp),
    )
}
