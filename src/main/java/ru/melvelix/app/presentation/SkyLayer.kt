/*
 * Shows the sky overlay on the map, its option chips and the card for whatever SkyState.info
 * holds. A DisposableEffect keyed on the «Небо» toggle adds, starts and publishes the overlay
 * through SkyState.ref. Its dispose stops, removes and unpublishes the overlay and closes the
 * card. A LaunchedEffect on the same key loads the stored catalogue on the IO dispatcher, then
 * refreshes it, redrawing the map after each step. A third effect copies the options into the
 * overlay, and the card asks the overlay for the zenith point of the tapped object.
 */
package ru.melvelix.app.presentation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.sky.SkyBody
import ru.melvelix.app.sky.SkyCatalog
import ru.melvelix.app.sky.SkyStar
import ru.melvelix.app.sky.SubStellarOverlay

/** The viewer's sky: the overlay while it is shown ([ref], which MapViewerEventsReceiver asks first) and what a tap found. */
internal class SkyState {
    /**
     * SkyLayer sets it when the sky turns on and nulls it on dispose, so it is null whenever the
     * sky is off.
     */
    val ref = arrayOfNulls<SubStellarOverlay>(1)
    /**
     * Holds a SkyStar or SkyBody for the card; any other value gets only the zenith line and the
     * buttons. Null means no card.
     */
    val info = mutableStateOf<Any?>(null)
}

/**
 * «Небо»: the sky of now at the sub-stellar points over the map, its options (faintest magnitude, constellation figures,
 * sun, moon and planets) and the tapped star's or body's card with «В зенит». Turning it on loads the catalogue kept on
 * the phone, then asks the server for a fresh one ([SkyCatalog.refresh]); until one comes the built-in stars show.
 */
@Composable
internal fun BoxScope.SkyLayer(map: MapView, sky: SkyState) {
    val ctx = LocalContext.current
    val skin = localSkin.current
    // The toggle and the options survive configuration changes; the server error held in failed
    // does not.
    var on by rememberSaveable { mutableStateOf(false) }
    var mag by rememberSaveable { mutableFloatStateOf(6f) }
    var figures by rememberSaveable { mutableStateOf(true) }
    var bodies by rememberSaveable { mutableStateOf(true) }
    var failed by remember { mutableStateOf<String?>(null) }
    // One overlay per composition, stopped and restarted across toggles rather than rebuilt.
    val overlay = remember { SubStellarOverlay(map) }

    DisposableEffect(on) {
        if (on) { map.overlays.add(overlay); overlay.start(); sky.ref[0] = overlay }
        // Also runs on switching off, so the card and ref never outlive the overlay on the map.
        onDispose { overlay.stop(); map.overlays.remove(overlay); sky.ref[0] = null; sky.info.value = null; map.invalidate() }
    }
    // Restarted on every toggle, so switching off cancels a load still running. The cached
    // catalogue is drawn first; then failed takes refresh's result, and the message below shows
    // while it is not null.
    LaunchedEffect(on) {
        if (!on) return@LaunchedEffect
        withContext(Dispatchers.IO) { SkyCatalog.loadCached(ctx) }
        map.invalidate()
        failed = SkyCatalog.refresh(ctx)
        map.invalidate()
    }
    // Also runs on first composition, so the overlay starts with the saved options.
    LaunchedEffect(mag, figures, bodies) {
        overlay.magLimit = mag; overlay.showConstellations = figures; overlay.showBodies = bodies
        map.invalidate()
    }

    Column(Modifier.align(Alignment.CenterStart).padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Chip("Небо", on) { on = !on }
        if (on) {
            Chip("Созвездия", figures) { figures = !figures }
            Chip("Светила", bodies) { bodies = !bodies }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Steps of one magnitude within 1..6: from 6 the + chip stays at 6, and from 1 the
                // − chip stays at 1.
                Chip("−", false) { mag = (mag - 1).coerceAtLeast(1f) }
                Chip("до %.0fᵐ".format(mag), false, null)
                Chip("+", false) { mag = (mag + 1).coerceAtMost(6f) }
            }
            failed?.let {
                Text("Каталог с сервера не получен: $it", Modifier.widthIn(max = 180.dp).background(skin.panel.copy(alpha = 0.88f)).padding(4.dp),
                    color = skin.onSurfaceDim, fontSize = 11.sp)
            }
        }
    }

    // No card and no back handler while nothing is tapped; with a card open, back closes the card
    // first.
    val o = sky.info.value ?: return
    val close = { sky.info.value = null }
    BackHandler(onBack = close)
    val (lat, lon) = overlay.zenithOf(o)
    Column(
        Modifier.align(Alignment.BottomStart).navigationBarsPadding().padding(8.dp).fillMaxWidth()
            .background(skin.panel.copy(alpha = 0.95f), RoundedCornerShape(10.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        when (o) {
            is SkyStar -> {
                // The title falls back from name to Bayer designation, then to «HIP» with hip or
                // else id. The Bayer line below shows only under a name.
                Text(o.name ?: o.bayer ?: "HIP ${o.hip ?: o.id}", color = skin.gold, fontFamily = ustavFamily)
                if (o.name != null && o.bayer != null) Text(o.bayer, color = skin.onSurface, fontFamily = poluustavFamily, fontSize = 13.sp)
                Text("Звёздная величина %.2fᵐ".format(Locale.US, o.mag), color = skin.onSurface, fontFamily = poluustavFamily, fontSize = 13.sp)
            }
            is SkyBody -> {
                Text("${o.symbol} ${o.name}", color = skin.gold, fontFamily = ustavFamily)
                // Kilometres show whole, other units three decimals: 384400.4 км gives 384400, and
                // 1.52368 gives 1.524.
                val d = if (o.distanceUnit == "км") "%.0f".format(Locale.US, o.distance) else "%.3f".format(Locale.US, o.distance)
                Text("Расстояние $d ${o.distanceUnit}", color = skin.onSurface, fontFamily = poluustavFamily, fontSize = 13.sp)
            }
        }
        // The hemisphere comes from the sign, with zero counted north and east: lat −33.87 reads
        // «33.87° ю. ш.».
        Text("В зените над %.2f° %s, %.2f° %s".format(Locale.US, abs(lat), if (lat >= 0) "с. ш." else "ю. ш.",
            abs(lon), if (lon >= 0) "в. д." else "з. д."), color = skin.onSurfaceDim, fontFamily = poluustavFamily, fontSize = 12.sp)
        Row(Modifier.align(Alignment.End)) {
            // Centres the map on the sub-stellar point, then closes the card.
            TextButton(onClick = { map.controller.setCenter(GeoPoint(lat, lon)); close() }) {
                Text("В зенит", color = skin.gold, fontFamily = ustavFamily)
            }
            TextButton(onClick = close) { CloseButtonText(skin)(this) }
        }
    }
}
