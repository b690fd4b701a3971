/*
 * Builds the map screen around one osmdroid MapView remembered for the composition, carrying a
 * base tile source picked by chip, a names overlay for SAT_LABELS, an optional overlay read from a
 * TileReader, a folder of find markers and track lines. Overlays are added once, bottom to top, in
 * a DisposableEffect, and a later scan heat map is inserted at the markers' index so it stays
 * beneath them. Keyed LaunchedEffects push Compose state (base, align, markersShown, track focus)
 * into the view and then invalidate it, while chips and bottom panels only change that state.
 * Positioning waits for the view's first layout through whenLaidOut, because fitting to bounds
 * needs the view's size.
 */
package ru.melvelix.app.presentation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.pow
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay
import ru.melvelix.app.R
import ru.melvelix.app.archeoscan.ArcheoScan
import ru.melvelix.app.archeoscan.LastScan
import ru.melvelix.app.archeoscan.ScanOverlay
import ru.melvelix.app.archeoscan.ScanSettings
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.data.LastMap
import ru.melvelix.app.data.MapAlign
import ru.melvelix.app.data.MapAligns
import ru.melvelix.app.data.MapFocus
import ru.melvelix.app.data.MapStore
import ru.melvelix.app.data.Markers
import ru.melvelix.app.data.Session
import ru.melvelix.app.data.TrackFocus
import ru.melvelix.app.data.Tracks
import ru.melvelix.app.data.UserMaps
import ru.melvelix.app.kvmap.AlignedTilesOverlay
import ru.melvelix.app.kvmap.KvmapReader
import ru.melvelix.app.kvmap.KvmapTileProviderBase
import ru.melvelix.app.kvmap.TileReader
import ru.melvelix.app.tracker.TrackRecorder

/**
 * Карта: подложка [BaseLayer], поверх неё скачанная карта (.kvmap) или своя карта с ручной привязкой, метки находок
 * по долгому нажатию. «Главная» открывает её с последней картой ([isHome]); без входа — в режиме dojo, где добавлять
 * нельзя. Map id 0 is the default map: the base layer alone.
 */
@Composable
fun MapViewerScreen(
    initialMapId: Int = 0,
    initialIsUser: Boolean = false,
    isHome: Boolean = false,
    isDojo: Boolean = false,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val skin = localSkin.current
    // Read from the parameters on each composition, so the remember blocks keyed on mapId and
    // isUser open another map when the caller passes a different one.
    val mapId = initialMapId
    val isUser = initialIsUser

    // osmdroid reads its user agent and cache paths when the view and its tile providers are made.
    val map = remember {
        configureOsmdroid(ctx)
        // Created once and kept across recompositions; AndroidView below returns this same
        // instance, and every effect works on it directly.
        MapView(ctx).apply {
            // Pinch gestures on, the built-in zoom buttons hidden.
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            // Zoom 20 is also the top zoom of the map overlay's tile source below.
            setMaxZoomLevel(20.0)
            // The starting view, kept until a map's bounds or a focus request moves it after
            // layout.
            controller.setZoom(5.0)
            controller.setCenter(GeoPoint(55.75, 37.62))
        }
    }
    // Saveable, so the chosen base layer survives recreation; SAT is the first view.
    var base by rememberSaveable { mutableStateOf(BaseLayer.SAT) }
    val names = remember {
        // The names get their own provider, whose finished requests go to the map's handler, so a
        // tile arriving late redraws the map.
        val provider = MapTileProviderBasic(ctx, BaseTiles.names).apply { tileRequestCompleteHandlers.add(map.tileRequestCompleteHandler) }
        TilesOverlay(provider, ctx).transparent()
    }

    // The map over the base layer: a downloaded one, read with its key from the session, or an own one.
    val reader = remember(mapId, isUser) { openMap(ctx, mapId, isUser) }
    // Middle of the map's bounds, e.g. north 56.0 and south 55.0 give latitude 55.5; the alignment
    // overlay takes it as its anchor and shift() uses its latitude.
    val anchor = remember(reader) { reader?.let { GeoPoint((it.north + it.south) / 2, (it.east + it.west) / 2) } }
    val overlay = remember(reader) {
        reader?.let {
            // The source is named per map id; zooms run from the reader's lowest to 20, in
            // 256-pixel tiles.
            val source = XYTileSource("map$mapId", it.zoomMin, 20, 256, ".png", emptyArray())
            // anchor is non-null here because it is derived from the same non-null reader.
            AlignedTilesOverlay(KvmapTileProviderBase(ctx, it, source), ctx, anchor!!).transparent()
        }
    }
    // Looked up by id among the own maps or the downloaded ones; null when absent, and the title
    // chip then shows the id instead.
    val title = remember(mapId, isUser) {
        if (isUser) UserMaps.list(ctx).firstOrNull { it.id == mapId }?.name
        else MapStore.downloaded(ctx).firstOrNull { it.id == mapId }?.name
    }
    val alignKey = MapAligns.key(mapId, isUser)
    // Keyed on alignKey, so another map loads its own saved alignment; edits stay in this state
    // until Save writes them.
    var align by remember(alignKey) { mutableStateOf(MapAligns.load(ctx, alignKey)) }
    // True while the alignment panel is open; it also hides NavPanel.
    var aligning by remember { mutableStateOf(false) }

    // Find markers, refilled from Markers by the markersShown effect.
    val markers = remember { FolderOverlay() }
    // The track looked at (TrackFocus) and the one being recorded (LiveTrackCollector adds and drops its own line).
    val focusedTrack = remember { Polyline(map).apply { outlinePaint.color = Color.parseColor("#FF2E7DD7"); outlinePaint.strokeWidth = 8f } }
    // One slot handed to LiveTrackCollector with the map, so it can keep and replace the live line
    // it adds.
    val liveTrack = remember { arrayOfNulls<Polyline>(1) }
    // Opens the stop-recording dialog at the end of the screen.
    val stopTrack = remember { mutableStateOf(false) }
    // A short notice under the chips, cleared five seconds after it is set.
    val trackMsg = remember { mutableStateOf<String?>(null) }
    // A counter, not a count: each increase reloads the markers from storage.
    var markersShown by remember { mutableIntStateOf(0) }
    // The point a find marker is being added at; while it is non-null FindMarkerPanel is shown and
    // NavPanel is hidden.
    val addAt = remember { mutableStateOf<GeoPoint?>(null) }
    // The OSM and sky states are shared by the tap receiver, their layers and NavPanel's
    // visibility test.
    val osm = remember { OsmLayersState() }
    val sky = remember { SkyState() }

    // ArcheoScan of the visible area: its progress while it runs, then its result or its own message.
    val scope = rememberCoroutineScope()
    var scanNote by remember { mutableStateOf<String?>(null) }
    // Guards scan(), so a tap during a running scan does nothing.
    var scanning by remember { mutableStateOf(false) }
    // The current heat map overlay; while it is non-null the scan chip is lit.
    val scanOverlay = remember { mutableStateOf<ScanOverlay?>(null) }
    fun scan() {
        if (scanning) return
        scanning = true
        scope.launch {
            scanNote = try {
                // Progress messages replace scanNote while the scan runs; the value of the whole
                // try then replaces the last of them.
                val r = ArcheoScan.scan(map.boundingBox, ScanSettings.load(ctx)) { scanNote = it }
                LastScan.result = r
                // The heat map goes under the markers, in place of an earlier scan's.
                scanOverlay.value?.let { map.overlays.remove(it) }
                // The index is taken at insertion: with overlays events, names, map, markers,
                // track it is 3, above the map overlay and below the markers.
                scanOverlay.value = ScanOverlay(r).also { map.overlays.add(map.overlays.indexOf(markers), it) }
                map.invalidate()
                "Архео-Скан: аномалий ${r.anomalies.size}"
            } catch (e: ArcheoScan.ScanException) {
                // Only ScanException is caught here; its message becomes the note.
                e.message
            } finally {
                // Cleared in finally, so the chip works again after a failed scan too.
                scanning = false
            }
        }
    }

    // Overlays from the bottom: taps (read last), names, the map, the markers.
    DisposableEffect(map) {
        // The receiver is handed addAt and isDojo, the state FindMarkerPanel below is shown from,
        // along with the OSM and sky info states.
        map.overlays.add(MapEventsOverlay(MapViewerEventsReceiver(
            sky.ref, osm.overlays, map, sky.info, osm.info, isDojo, addAt,
        )))
        map.overlays.add(names)
        overlay?.let { map.overlays.add(it) }
        map.overlays.add(markers)
        map.overlays.add(focusedTrack)
        // Runs when the screen leaves composition, letting the view release its providers and
        // overlays.
        onDispose { map.onDetach() }
    }
    // Keyed on reader, so the disposable returned here runs whenever the reader changes or the
    // screen leaves.
    DisposableEffect(reader) { ReaderDisposer(reader) }
    // A downloaded map's tiles stay off screenshots while it is shown.
    val window = (ctx as? Activity)?.window
    DisposableEffect(reader) {
        // Only a KvmapReader, a downloaded map, sets the flag; an own map leaves screenshots
        // allowed.
        if (reader is KvmapReader) window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Returned in both cases, so the window goes to the same disposer whatever was set.
        WindowFlagDisposer(window)
    }
    LaunchedEffect(reader) {
        // No reader (id 0, or a map that failed to open) leaves the last-map record and the
        // starting view as they are.
        if (reader == null) return@LaunchedEffect
        // Recorded so the home screen can reopen this map.
        LastMap.set(ctx, mapId, isUser)
        // Fitting to bounds needs the view's size, so it waits for the first layout.
        map.whenLaidOut {
            // BoundingBox takes north, east, south and west in that order.
            map.zoomToBoundingBox(BoundingBox(reader.north, reader.east, reader.south, reader.west), false)
            // Below its lowest zoom the map has no tiles to show.
            if (map.zoomLevelDouble < reader.zoomMin) map.controller.setZoom(reader.zoomMin.toDouble())
        }
    }
    // A point sent from the chat, or a track to look at.
    LaunchedEffect(MapFocus.request, TrackFocus.trackId) {
        // Reruns when either request changes; both are read through their consume calls inside
        // whenLaidOut, so they apply only after layout.
        map.whenLaidOut {
            // A point from the chat is centred at zoom 16.
            MapFocus.consume()?.let { (lat, lon) -> map.controller.setZoom(16.0); map.controller.setCenter(GeoPoint(lat, lon)) }
            // Fits the track's bounds with a 48-pixel border; an unknown id leaves the view alone.
            TrackFocus.consumeZoom()?.let { id -> Tracks.all(ctx).firstOrNull { it.id == id } }
                ?.let { map.zoomToBoundingBox(BoundingBox(it.maxLat, it.maxLon, it.minLat, it.minLon), false, 48) }
        }
    }
    LaunchedEffect(TrackFocus.trackId) {
        // With no focused track the list is empty, which clears the line.
        focusedTrack.setPoints(TrackFocus.trackId?.let { Tracks.points(ctx, it) }.orEmpty().map { GeoPoint(it.lat, it.lon) })
        map.invalidate()
    }
    LaunchedEffect(map) {
        // snapshotFlow emits each time the point count or the recording flag changes; the
        // collector gets the map in a one-element array and the liveTrack slot.
        snapshotFlow { TrackRecorder.pointCount to TrackRecorder.recording }.collect(LiveTrackCollector(arrayOf(map), liveTrack))
    }
    // Keyed on the message, so a new one restarts the five seconds; a null message ends the effect
    // at once.
    LaunchedEffect(trackMsg.value) { if (trackMsg.value != null) { delay(5000); trackMsg.value = null } }
    LaunchedEffect(base) {
        // Takes the tile source of the chosen layer from BaseTiles.
        map.setTileSource(BaseTiles.source(base))
        // The names overlay stays added and is enabled only for SAT_LABELS.
        names.isEnabled = base == BaseLayer.SAT_LABELS
        map.invalidate()
    }
    LaunchedEffect(align) {
        // With no map overlay the alignment has nothing to move.
        overlay?.align = align
        map.invalidate()
    }
    LaunchedEffect(markersShown) {
        // The icon is loaded once per run and shared by every marker.
        val icon = ContextCompat.getDrawable(ctx, R.drawable.ic_find_marker)
        // Cleared first, so reloading after an add does not duplicate markers.
        markers.items.clear()
        for (m in Markers.all(ctx)) markers.add(Marker(map).apply {
            position = GeoPoint(m.lat, m.lon)
            this.icon = icon
            this.title = m.note
            // Centred on the point with no info window, so a tap opens no bubble.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            setInfoWindow(null)
        })
        map.invalidate()
    }

    Box(Modifier.fillMaxSize()) {
        // The factory returns the remembered view, so the same MapView stays in place across
        // recompositions.
        AndroidView(factory = { map }, modifier = Modifier.fillMaxSize())

        Column(Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Home has no back chip.
                if (!isHome) Chip("‹ Назад", false, onBack)
                when {
                    // A map was opened: its title, or its id when the title lookup found none.
                    reader != null -> Chip(title ?: "Карта $mapId", false, null)
                    // An id was asked for but nothing opened, e.g. a missing file or key; id 0
                    // shows no chip.
                    mapId > 0 -> Chip("Карты нет на устройстве", false, null)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per base layer; the chosen one is lit, and picking another reruns the
                // base effect.
                for (l in BaseLayer.entries) Chip(l.title, base == l) { base = l }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Lit once a heat map exists; tapping again rescans the current view and replaces
                // it.
                Chip("Архео-Скан", scanOverlay.value != null) { scan() }
                scanNote?.let { Chip(it, false, null) }
            }
            // Shown while recording; a tap asks before stopping.
            if (TrackRecorder.recording) Chip("● Запись трека", true) { stopTrack.value = true }
            trackMsg.value?.let {
                Text(it, Modifier.background(skin.panel.copy(alpha = 0.88f), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
                    color = skin.onSurface, fontFamily = ustavFamily, fontSize = 13.sp)
            }
        }

        // Hidden while any other bottom panel or info is open, though it keeps guiding.
        NavPanel(map, shown = addAt.value == null && !aligning && osm.info.value == null && sky.info.value == null)
        val bottom = Modifier.align(Alignment.BottomStart).navigationBarsPadding().padding(8.dp)
        val adding = addAt.value
        // A long-press point takes the bottom place; the alignment controls appear only when no
        // point is pending.
        if (adding != null) FindMarkerPanel(adding, bottom) { added ->
            addAt.value = null
            // Only a saved marker reloads the folder.
            if (added) markersShown++
        }
        else if (reader != null && anchor != null) {
            if (!aligning) Box(bottom) { Chip("Привязка", false) { aligning = true } }
            else Column(
                bottom.fillMaxWidth().background(skin.panel.copy(alpha = 0.92f), RoundedCornerShape(10.dp)).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One step moves the map by 8 of its pixels at this zoom, in degrees of longitude, and of latitude
                // by the Mercator scale at the map's centre.
                fun shift(north: Int, east: Int) {
                    // At zoom 16, 256·2^16 = 16,777,216 pixels span 360°, so one 8-pixel step is
                    // 2880/16,777,216 ≈ 0.000172°; at latitude 60° the latitude step is half of
                    // that.
                    val deg = 8 * 360.0 / (256 * 2.0.pow(map.zoomLevelDouble))
                    align = align.copy(
                        dLat = align.dLat + north * deg * cos(Math.toRadians(anchor.latitude)),
                        dLon = align.dLon + east * deg,
                    )
                }
                Text("Привязка: " + align.readable(anchor.latitude), color = skin.onSurface, fontFamily = ustavFamily)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Chip("↑", false) { shift(1, 0) }
                    Chip("↓", false) { shift(-1, 0) }
                    Chip("←", false) { shift(0, -1) }
                    Chip("→", false) { shift(0, 1) }
                    // Scale steps by 1%: + multiplies by 1.01 and − divides by it, so one of each
                    // returns to the start.
                    Chip("−", false) { align = align.copy(scale = align.scale / 1.01f) }
                    Chip("+", false) { align = align.copy(scale = align.scale * 1.01f) }
                    // Rotation steps by half a degree either way.
                    Chip("⟲", false) { align = align.copy(rotDeg = align.rotDeg - 0.5f) }
                    Chip("⟳", false) { align = align.copy(rotDeg = align.rotDeg + 0.5f) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Resets the state only; nothing is stored until Save.
                    TextButton(onClick = { align = MapAlign() }) { Text("Сброс", color = skin.onSurfaceDim, fontFamily = ustavFamily) }
                    // Cancel drops unsaved edits by reloading the stored alignment.
                    TextButton(onClick = { align = MapAligns.load(ctx, alignKey); aligning = false }) { with(CancelButtonLabel(skin)) { Content() } }
                    // Save writes under alignKey, the same key the alignment is loaded from on the
                    // next opening.
                    TextButton(onClick = { MapAligns.save(ctx, alignKey, align); aligning = false }) { SaveButtonText(skin)(this) }
                }
            }
        }
        // Composed after the panels above, so these layers sit over them; OsmLayers is also handed
        // addAt.
        OsmLayers(map, osm, addAt)
        SkyLayer(map, sky)
        SentinelLayer(map)
    }
    // StopTrackButton is handed trackMsg and stopTrack; cancel only clears stopTrack.
    if (stopTrack.value) AlertDialog(
        onDismissRequest = { stopTrack.value = false },
        confirmButton = { StopTrackButton(ctx, trackMsg, stopTrack) },
        dismissButton = { TextButton(onClick = { stopTrack.value = false }) { with(CancelButtonLabel(skin)) { Content() } } },
        title = { Text("GPS Трекер", color = skin.onSurface, fontFamily = ustavFamily) },
        text = trackSummaryText,
        containerColor = skin.backdropBottom,
    )
}

/** Asks for a find's note and photo at [p]; [onClose] tells whether the marker was saved. */
@Composable
private fun FindMarkerPanel(p: GeoPoint, modifier: Modifier, onClose: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val skin = localSkin.current
    var note by remember { mutableStateOf("") }
    var photo by remember { mutableStateOf<File?>(null) }
    // The file the camera is writing into; it becomes photo only after a successful, non-empty
    // shot.
    var shot by remember { mutableStateOf<File?>(null) }
    // The camera writes into a file of marker_photos/ that the FileProvider hands out.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = shot
        // A good shot replaces and deletes the earlier photo; a failed or empty one has its own
        // file deleted and the earlier photo stays.
        if (ok && f != null && f.length() > 0) { photo?.delete(); photo = f } else f?.delete()
    }
    fun takePhoto() {
        // Named by the current time in milliseconds, inside Markers.photoDir.
        val f = File(Markers.photoDir(ctx), "find_${System.currentTimeMillis()}.jpg").also { shot = it }
        // The authority is the package name plus .fileprovider and has to match the provider the
        // app declares.
        camera.launch(FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f))
    }
    // A refusal does nothing; a grant goes straight on to the camera.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) takePhoto() }
    // Leaving without saving deletes the photo taken so far.
    val cancel = { photo?.delete(); onClose(false) }
    // System back cancels the same way.
    BackHandler(onBack = cancel)
    Column(
        modifier.fillMaxWidth().background(skin.panel.copy(alpha = 0.95f), RoundedCornerShape(10.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Метка находки", color = skin.gold, fontFamily = ustavFamily)
        // Locale.US keeps a dot as the decimal separator.
        Text("%.5f, %.5f".format(Locale.US, p.latitude, p.longitude), color = skin.onSurface)
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Заметка") })
        TextButton(onClick = {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) takePhoto()
            else permission.launch(Manifest.permission.CAMERA)
        }) { Text(if (photo == null) "Сфотографировать" else "Фото есть · переснять", color = skin.gold, fontFamily = ustavFamily) }
        Row(Modifier.align(Alignment.End)) {
            TextButton(onClick = cancel) { with(CancelButtonLabel(skin)) { Content() } }
            // Hands the point to the chat and then cancels, so the photo is deleted and no marker
            // is saved.
            TextButton(onClick = { ru.melvelix.app.chat.ChatShare.pendingPoint = p.latitude to p.longitude; cancel() }) { chatButtonLabel() }
            // The note is trimmed and the photo path may be null; onClose(true) makes the viewer
            // reload its markers.
            TextButton(onClick = { Markers.add(ctx, p.latitude, p.longitude, note.trim(), photo?.absolutePath); onClose(true) }) {
                SaveButtonText(skin)(this)
            }
        }
    }
}

/**
 * A one-line label: on paints it gold with backdrop-coloured text, and a null onClick leaves it
 * unclickable, as for the title and notes.
 */
@Composable
internal fun Chip(text: String, on: Boolean, onClick: (() -> Unit)?) {
    val skin = localSkin.current
    Text(
        text,
        Modifier.clip(RoundedCornerShape(6.dp)).background(if (on) skin.gold else skin.panel.copy(alpha = 0.88f))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (on) skin.backdropBottom else skin.onSurface,
        fontFamily = ustavFamily,
        fontSize = 13.sp,
        maxLines = 1,
    )
}

/** The downloaded map [id] with its key from the session, or the own map [id]; null when it can't be opened. */
private fun openMap(ctx: Context, id: Int, user: Boolean): TileReader? = if (id <= 0) null else runCatching {
    // Ids of 0 or below open nothing; runCatching turns a missing key (the error call), a missing
    // file or any other throw into null.
    if (user) UserMaps.open(ctx, id)
    else KvmapReader(MapStore.file(ctx, id), Session.get(ctx).keyFor(id) ?: error("нет ключа карты $id"))
}.getOrNull()

/** osmdroid's user agent (tile servers refuse requests without one) and the folders where it keeps tiles. */
private fun configureOsmdroid(ctx: Context) = Configuration.getInstance().run {
    // The package name serves as the user agent.
    userAgentValue = ctx.packageName
    // Tiles and cache live under the app's own files and cache folders.
    osmdroidBasePath = File(ctx.filesDir, "osmdroid")
    osmdroidTileCache = File(ctx.cacheDir, "osmdroid")
}

/** Tiles not there yet leave what lies below visible, instead of osmdroid's grey grid. */
private fun <T : TilesOverlay> T.transparent() = apply {
    // Both loading colours are cleared, so a missing tile shows the layer beneath.
    loadingBackgroundColor = Color.TRANSPARENT
    loadingLineColor = Color.TRANSPARENT
}

private fun MapView.whenLaidOut(f: () -> Unit) {
    // If layout has already happened the action runs now, otherwise on the first layout, ignoring
    // the listener's arguments.
    if (isLayoutOccurred) f() else addOnFirstLayoutListener { _, _, _, _, _ -> f() }
}
