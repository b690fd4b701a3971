/*
 * Guides the user to NavState's target using this panel's own NavSensors: each composition turns
 * the sensor fix, the target and the line into a Guide through guide(), which the panel then
 * shows. DisposableEffects keyed on active, granted and voice start the sensors and the speech
 * engine and hand their teardown to disposables, while LaunchedEffects mark arrival and speak the
 * next hint. Mode chips go through choose(): azimuth only, following a recorded track, or
 * buildRoute in a coroutine, which writes loading, error and the new line back into NavState. The
 * route polyline follows NavState.line, and NavDashCollector keeps the dashed bearing line from
 * position and version changes.
 */
package ru.melvelix.app.presentation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import ru.melvelix.app.core.ui.theme.Vermilion
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.data.TrackFocus
import ru.melvelix.app.data.Tracks
import ru.melvelix.app.nav.NavPanelLabels
import ru.melvelix.app.nav.NavGeo
import ru.melvelix.app.nav.NavLine
import ru.melvelix.app.nav.NavMode
import ru.melvelix.app.nav.NavNoopDisposable
import ru.melvelix.app.nav.NavSensors
import ru.melvelix.app.nav.NavSensorsDisposable
import ru.melvelix.app.nav.NavState
import ru.melvelix.app.nav.NavTarget
import ru.melvelix.app.nav.RouteApi
import ru.melvelix.app.nav.RouteError
import ru.melvelix.app.nav.RouteHint
import ru.melvelix.app.nav.TtsDisposable

/**
 * Навигация к цели [NavState] на карте [map]: панель (режим, расстояние и время, направление по компасу, следующий
 * манёвр — голосом, если включён, прибытие, стоп), линия маршрута и пунктир пеленга; без цели — «Координаты» (ввод
 * цели) и «По треку» для трека из TrackFocus. Пока [shown] ложно (открыта другая панель внизу), не видна, но ведёт.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BoxScope.NavPanel(map: MapView, shown: Boolean) {
    val ctx = LocalContext.current
    val skin = localSkin.current
    val scope = rememberCoroutineScope()
    // Read on each composition; the sensor and permission effects are keyed on it.
    val active = NavState.active
    var typing by remember { mutableStateOf(false) }

    // Location and compass while navigating; the fine location is asked for when it is missing.
    val sensors = remember { NavSensors(ctx) }
    // Starts from the current permission and is updated by the request's result.
    var granted by remember { mutableStateOf(fineGranted(ctx)) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Asked when navigation becomes active without fine location; a refusal keeps granted false
    // and the panel says so.
    LaunchedEffect(active) { if (active && !granted) ask.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
    // Keyed on granted too, so the sensors restart once permission arrives.
    DisposableEffect(active, granted) {
        // Sensors run only while navigation is active; otherwise the no-op disposable is returned.
        if (active) { sensors.start(ctx); NavSensorsDisposable(sensors) } else NavNoopDisposable()
    }

    // Speech while the voice is on; hints wait for the engine's start.
    val tts = remember { arrayOfNulls<TextToSpeech>(1) }
    // False until the engine reports SUCCESS and reset on every voice change, so an engine that
    // fails to start stays silent.
    var ttsReady by remember { mutableStateOf(false) }
    val voice = active && NavState.voice
    DisposableEffect(voice) {
        ttsReady = false
        if (voice) {
            // Russian is set in the init callback, before speaking is allowed.
            tts[0] = TextToSpeech(ctx) { if (it == TextToSpeech.SUCCESS) { tts[0]?.language = Locale("ru"); ttsReady = true } }
            TtsDisposable(tts)
        } else NavNoopDisposable()
    }
    // Text said before the engine is ready is dropped; QUEUE_FLUSH cuts off any hint still being
    // spoken.
    fun say(text: String) { if (ttsReady) tts[0]?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nav") }

    // The route or track on the map, and the dashed bearing line to the target.
    val route = remember { Polyline(map).apply { outlinePaint.color = Color.parseColor("#FFE0603A"); outlinePaint.strokeWidth = 10f } }
    // One slot that NavDashCollector fills and replaces.
    val dash = remember { arrayOfNulls<Polyline>(1) }
    // The route line is added once per map.
    DisposableEffect(map) { map.overlays.add(route); NavNoopDisposable() }
    LaunchedEffect(map) {
        // Emits whenever the position or NavState.version changes, so the dash follows both.
        snapshotFlow<Triple<Double?, Double?, Int?>> { Triple(NavState.myLat, NavState.myLon, NavState.version) }
            .collect(NavDashCollector(arrayOf(map), dash))
    }
    LaunchedEffect(NavState.line) {
        val l = NavState.line
        // A null line clears the route.
        route.setPoints(l?.lats?.indices?.map { GeoPoint(l.lats[it], l.lons[it]) }.orEmpty())
        // A new line is shown whole, above the panel that covers the lower half of the map.
        if (l != null) map.zoomToBoundingBox(BoundingBox(l.lats.max(), l.lons.max(), l.lats.min() * 2.2 - l.lats.max() * 1.2, l.lons.min()), false, 48)
        map.invalidate()
    }

    val t = NavState.target
    val line = NavState.line
    val fix = sensors.fix
    // Reset to −1 whenever NavState.version changes, so a new target or line snaps without the old
    // window.
    val seg = remember(NavState.version) { intArrayOf(-1) }
    // No target or no fix yet gives no guide.
    val g = if (t != null && fix != null) guide(t, fix.latitude, fix.longitude, line, seg) else null

    // Within 15 m of the target and, on a line, with no more than 30 m of it left.
    val near = g != null && g.toTarget <= 15 && (line == null || g.left <= 30)
    // Arrival is set only if not already set, and spoken only with the voice on.
    LaunchedEffect(near) { if (near && !NavState.arrived) { NavState.arrived = true; if (NavState.voice) say("цель достигнута") } }
    val next = g?.next
    // The key changes with each new hint or line, e.g. version 3 and hint 12 give 300,012, and
    // with ttsReady, so a hint waiting for the engine is spoken once it starts.
    LaunchedEffect(next?.let { NavState.version * 100_000 + it.index }, ttsReady) {
        // A hint with cmd 100 is spoken alone, others after the distance to them.
        if (next != null && NavState.voice) RouteApi.hintText(next)?.let { say(if (next.cmd == 100) it else "через ${NavGeo.fmtDist(g.toNext)} $it") }
    }

    // TRACK needs a followed track; other road modes start only when no route is loading.
    fun choose(m: NavMode) {
        when (m) {
            NavMode.AZIMUTH -> NavState.azimuthOnly()
            NavMode.TRACK -> NavState.trackId?.let { follow(ctx, it) }
            else -> if (!NavState.loading) scope.launch { buildRoute(m) }
        }
    }

    if (t == null) {
        // Without a target only the start chips show, and only while shown.
        if (shown) Row(Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(8.dp), Arrangement.spacedBy(6.dp)) {
            // Offered only when a track is focused on the map.
            TrackFocus.trackId?.let { id -> Chip("По треку", false) { follow(ctx, id) } }
            Chip("Координаты", false) { typing = true }
        }
    } else if (shown) Column(
        // Over the viewer's layer chips, which lie across the panel's place.
        Modifier.align(Alignment.BottomCenter).zIndex(1f).navigationBarsPadding().padding(start = 8.dp, end = 8.dp, bottom = 52.dp).fillMaxWidth()
            .background(skin.panel.copy(alpha = 0.97f), RoundedCornerShape(10.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(t.label, Modifier.weight(1f), color = skin.gold, fontFamily = ustavFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Chip(if (NavState.voice) "Голос вкл." else "Голос выкл.", NavState.voice) { NavState.voice = !NavState.voice }
        }
        t.warn?.let { Text(it, color = Vermilion, fontSize = 12.sp) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // TRACK is listed only while NavState holds a track id.
            for (m in NavMode.entries) if (m != NavMode.TRACK || NavState.trackId != null) Chip(m.title, m == NavState.mode) { choose(m) }
        }
        if (NavState.loading) Text("Прокладываю маршрут…", color = skin.onSurfaceDim)
        NavState.error?.let { Text(it, color = Vermilion) }
        // The wait message depends on the permission, since without it no fix comes.
        if (g == null) Text(if (granted) "Жду местоположение…" else "Нет доступа к местоположению", color = skin.onSurfaceDim)
        else {
            // Null without a compass reading; the arrow then stays upright and dim.
            val rel = sensors.compass?.let { NavGeo.angleDiff(g.bearing, it) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("↑", Modifier.graphicsLayer { rotationZ = (rel ?: 0.0).toFloat() }, fontSize = 40.sp,
                    color = if (rel == null) skin.onSurfaceDim else skin.gold)
                Column {
                    // Distance left, time and ascent joined by dots, each dropped when null.
                    Text(listOfNotNull(NavGeo.fmtDist(g.left), g.timeS?.let(NavGeo::fmtTime), line?.ascendM?.let { "подъём $it м" })
                        .joinToString(" · "), color = skin.onSurface, fontSize = 18.sp, fontFamily = ustavFamily)
                    // Cardinal point and rounded bearing, plus the turn side while the compass
                    // reads.
                    Text("${NavGeo.cardinal(g.bearing)} ${g.bearing.roundToInt()}°" + (rel?.let { " · " + side(it) } ?: ""), color = skin.onSurfaceDim)
                }
            }
            next?.let { Text("${RouteApi.hintArrow(it.cmd)} через ${NavGeo.fmtDist(g.toNext)}: ${RouteApi.hintText(it).orEmpty()}", color = skin.onSurface) }
            // Shown only with a line, beyond 30 m off it.
            if (line != null && g.offM > 30) Text("В стороне от линии: ${NavGeo.fmtDist(g.offM)}", color = Vermilion)
            if (NavState.arrived) Text("Цель достигнута", color = skin.gold, fontSize = 16.sp, fontFamily = ustavFamily)
            // A missing compass outranks the calibration hint.
            if (!sensors.hasCompass) Text("Компаса нет", color = skin.onSurfaceDim, fontSize = 12.sp)
            else if (sensors.accuracyLow) Text("Откалибруйте компас: поводите телефоном восьмёркой", color = skin.onSurfaceDim, fontSize = 12.sp)
        }
        line?.attribution?.let { Text(it, color = skin.onSurfaceDim, fontSize = 10.sp) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = {
                val road = NavState.mode == NavMode.BIKE || NavState.mode == NavMode.CAR || NavState.mode == NavMode.CAR_DIRT
                runCatching { ctx.startActivity(if (road) Navigator.whereToStand(t.lat, t.lon) else Navigator.walk(t.lat, t.lon)) }
            }) { NavPanelLabels.openInNavigatorLabel() }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = NavState::stop, content = NavPanelLabels.closeLabel)
        }
    }
    if (typing) CoordsDialog { p ->
        typing = false
        // Navigation was already started in the dialog; here the map only centres on the target,
        // and cancelling moves nothing.
        p?.let { (lat, lon) -> map.controller.setCenter(GeoPoint(lat, lon)) }
    }
}

/** Where the user is against the target: distance and time left, the way to go, the next manoeuvre on a line. */
private class Guide(val left: Double, val timeS: Double?, val bearing: Double, val next: RouteHint?, val toNext: Double, val offM: Double, val toTarget: Double)

/** [seg] keeps the last snapped segment of the line, for the next snap's window. */
private fun guide(t: NavTarget, lat: Double, lon: Double, line: NavLine?, seg: IntArray): Guide {
    val toTarget = NavGeo.distance(lat, lon, t.lat, t.lon)
    val direct = NavGeo.bearing(lat, lon, t.lat, t.lon)
    /**
     * Without a line: direct distance and bearing, no time, no hint, no offset.
     */
    if (line == null) return Guide(toTarget, null, direct, null, 0.0, 0.0, toTarget)
    /**
     * The snap gets the previous segment for its window and stores the new one.
     */
    val s = NavGeo.snap(lat, lon, line.lats, line.lons, line.cum, seg[0]).also { seg[0] = it.seg }
    /**
     * A 1200 m line snapped at 950 m leaves 250 m; past the end it stays 0.
     */
    val left = (line.lengthM - s.alongM).coerceAtLeast(0.0)
    // The way on is to a point 30 m ahead on the line; near its end, to the target.
    val (aLat, aLon) = NavGeo.pointAt(s.alongM + 30, line.lats, line.lons, line.cum)
    /**
     * The first hint lying beyond the snapped segment.
     */
    val next = line.hints.firstOrNull { it.index > s.seg }
    /**
     * Time scales by the share left, e.g. 600 s over 1200 m with 250 m left gives 125 s, and a
     * zero length gives none; within 30 m of the end the bearing points straight at the target.
     */
    return Guide(
        left, line.timeS?.takeIf { line.lengthM > 0 }?.let { it * left / line.lengthM },
        if (left < 30) direct else NavGeo.bearing(lat, lon, aLat, aLon),
        next, next?.let { line.cum[it.index] - s.alongM } ?: 0.0, s.offM, toTarget,
    )
}

/**
 * Within 10° either way counts as straight on; negative angles lie to the left.
 */
private fun side(rel: Double) = when {
    abs(rel) < 10 -> "прямо"
    rel < 0 -> "левее ${(-rel).roundToInt()}°"
    else -> "правее ${rel.roundToInt()}°"
}

private fun fineGranted(ctx: Context) =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** A road route in mode [m] from here to the target, loading and error around it. */
private suspend fun buildRoute(m: NavMode) {
    // No target does nothing; no position sets an error and builds nothing.
    val t = NavState.target ?: return
    val lat = NavState.myLat
    val lon = NavState.myLon
    if (lat == null || lon == null) { NavState.error = "Нет местоположения: маршрут строится от него"; return }
    // Loading is set and the old error cleared before the request.
    NavState.loading = true; NavState.error = null
    try {
        val l = RouteApi.build(m, lat, lon, t.lat, t.lon)
        // The route is kept only if the target did not change while it loaded.
        if (NavState.target == t) NavState.setRoute(m, l)
    } catch (e: RouteError) {
        // Only RouteError is shown; loading is cleared in finally whatever happens.
        NavState.error = e.message
    } finally {
        NavState.loading = false
    }
}

/** Follows the recorded track [id] to its end; its recorded duration stands for the time. */
private fun follow(ctx: Context, id: Long) {
    // An unknown id or a track of fewer than 2 points does nothing.
    val meta = Tracks.all(ctx).firstOrNull { it.id == id } ?: return
    val pts = Tracks.points(ctx, id).takeIf { it.size >= 2 } ?: return
    // Built with no hints; a recorded duration of 0 becomes null, so no time is shown.
    val line = NavLine(pts.map { it.lat }.toDoubleArray(), pts.map { it.lon }.toDoubleArray(), Tracks.length(pts),
        meta.durationS.toDouble().takeIf { it > 0 }, null, 0.0, emptyList(), null)
    NavState.followTrack(id, line, meta.name)
}

/** Typed coordinates of a target, decimal or degrees-minutes-seconds; [onClose] gets them once navigation starts. */
@Composable
private fun CoordsDialog(onClose: (Pair<Double, Double>?) -> Unit) {
    val skin = localSkin.current
    var text by remember { mutableStateOf("") }
    // Parsed on every keystroke; null disables the confirm button and hides the preview.
    val parsed = NavGeo.parseCoords(text)
    // Confirm starts navigation itself, labelled with the coordinates at five decimals, then hands
    // them to onClose; dismissing passes null.
    AlertDialog(
        onDismissRequest = { onClose(null) },
        title = { Text("Координаты цели", color = skin.onSurface, fontFamily = ustavFamily) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Both numbers go on one line, decimal or in degrees with hemisphere letters as
                // the placeholder shows.
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Широта, долгота") },
                    placeholder = { Text("55.7558, 37.6173 или 55°45'21\" С 37°37'02\" В", fontSize = 12.sp) })
                parsed?.let { (lat, lon) -> Text("%.5f, %.5f".format(Locale.US, lat, lon), color = skin.onSurfaceDim) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                parsed?.let { (lat, lon) -> NavState.start(NavTarget(lat, lon, "%.5f, %.5f".format(Locale.US, lat, lon))); onClose(parsed) }
            }, enabled = parsed != null) { with(CoordsDialogTextButtonContent(parsed)) { invoke() } }
        },
        dismissButton = { TextButton(onClick = { onClose(null) }) { with(CancelButtonLabel(skin)) { Content() } } },
        containerColor = skin.backdropBottom,
    )
}
