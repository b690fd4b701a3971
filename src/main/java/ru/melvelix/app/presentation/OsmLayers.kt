/*
 * Shows OpenStreetMap theme layers over an osmdroid MapView. A column of toggle chips picks the
 * layers, and each chosen layer's overlay is refilled through loadOsmResult when the view changes.
 * OsmLayersState owns one OsmOverlay per OsmLayer plus the tapped object. The composable adds
 * those overlays to the map while it is composed and removes them on dispose. A BboxTickListener
 * bumps a counter on map moves, which restarts the per-layer loading effects and rechecks the
 * zoom. When a tapped object is set, a bottom card shows it with its action buttons, and Back or
 * Close clears it.
 */
package ru.melvelix.app.presentation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.osm.Osm
import ru.melvelix.app.osm.OsmData
import ru.melvelix.app.osm.OsmInfo
import ru.melvelix.app.osm.OsmLayer
import ru.melvelix.app.osm.OsmOverlay

/** The viewer's OSM theme layers: one overlay a layer, and the object a tap found (MapViewerEventsReceiver fills it). */
internal class OsmLayersState {
    /**
     * Built once per state object, so the same overlay instances are added and later removed. A
     * layer's data is replaced, never its overlay.
     */
    val overlays = OsmLayer.entries.associateWith { OsmOverlay(it) }
    val info = mutableStateOf<Pair<OsmInfo, GeoPoint>?>(null)
}

/**
 * The layer choice and the tapped object's card. Each shown layer is loaded for the visible box (the pack, the cache or
 * Overpass, [loadOsmResult]) once the map has rested after a scroll or zoom ([BboxTickListener]), from [Osm.minZoom] on.
 */
@Composable
internal fun BoxScope.OsmLayers(map: MapView, osm: OsmLayersState, addAt: MutableState<GeoPoint?>) {
    val ctx = LocalContext.current
    val skin = localSkin.current
    // rememberSaveable keeps the chosen layers across recreation; the effects below reload their
    // data on the first composition.
    var shown by rememberSaveable { mutableStateOf(emptySet<OsmLayer>()) }
    var failed by remember { mutableStateOf<String?>(null) }
    val tick = remember { mutableIntStateOf(0) }
    DisposableEffect(map) {
        val listener = BboxTickListener(tick)
        map.addMapListener(listener)
        map.overlays.addAll(osm.overlays.values)
        onDispose { map.removeMapListener(listener); map.overlays.removeAll(osm.overlays.values) }
    }
    // Recomputed only when the tick changes, that is after a map move. For example, if minZoom()
    // returned 14, a zoom of 13.5 makes this true and no layer is loaded.
    val tooFar = remember(tick.intValue) { map.zoomLevelDouble < Osm.minZoom() }
    // One effect per layer, keyed on its on/off state and the tick. Toggling the layer or moving
    // the map cancels the running load and starts a new one.
    for (layer in OsmLayer.entries) LaunchedEffect(layer in shown, tick.intValue) {
        val overlay = osm.overlays.getValue(layer)
        if (layer !in shown) overlay.data = OsmData()
        if (layer in shown && !tooFar) {
            // Debounce: a move within 400 ms cancels this coroutine before it reads the box, so
            // only the view the map rests on is loaded.
            delay(400)
            val box = map.boundingBox
            // The box is read before switching to IO. A failure keeps the old data and shows its
            // message under the chips, and a later success clears that message.
            withContext(Dispatchers.IO) { loadOsmResult(ctx, layer, box) }
                .onSuccess { overlay.data = it; failed = null }
                .onFailure { failed = "«${layer.title}» не загружен: ${it.message}" }
        }
        map.invalidate()
    }

    Column(Modifier.align(Alignment.CenterEnd).padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
        for (l in OsmLayer.entries) Chip(l.title, l in shown) { shown = if (l in shown) shown - l else shown + l }
        // While any layer is shown and the map is zoomed out too far, the zoom hint takes the
        // place of the load error.
        val note = if (shown.isNotEmpty() && tooFar) "Слои OSM — с масштаба ${Osm.minZoom()}" else failed
        note?.let { Text(it, Modifier.background(skin.panel.copy(alpha = 0.88f)).padding(4.dp), color = skin.onSurfaceDim, fontSize = 11.sp) }
    }

    // Returns early when nothing was tapped, so the card and its Back handler exist only while an
    // object is set.
    val (info, point) = osm.info.value ?: return
    // While the card is shown, Back closes the card alone.
    BackHandler { osm.info.value = null }
    Column(
        Modifier.align(Alignment.BottomStart).navigationBarsPadding().padding(8.dp).fillMaxWidth()
            .background(skin.panel.copy(alpha = 0.95f), RoundedCornerShape(10.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(info.title, color = skin.gold, fontFamily = ustavFamily)
        Text(info.type, color = skin.onSurface, fontFamily = poluustavFamily, fontSize = 13.sp)
        Text(info.note, color = skin.onSurfaceDim, fontFamily = poluustavFamily, fontSize = 12.sp)
        InfoButtonsRow(info, point, osm.info, addAt)
        TextButton(onClick = { osm.info.value = null }, Modifier.align(Alignment.End)) { CloseButtonText(skin)(this) }
    }
}
