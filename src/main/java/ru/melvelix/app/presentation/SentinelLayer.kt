/*
 * Adds a Sentinel-2 imagery layer to the osmdroid viewer. A chip opens SentinelPanel, and its
 * choice of season, date, product and mode becomes a LayerSpec that drives a SentinelTileProvider
 * drawn as a TilesOverlay. Date search, the local-contrast σ and saving run on Dispatchers.IO
 * inside coroutines, and their results land in state that the panel reads: dates, spec and
 * sentMsg. The provider reports tile progress from its own threads, and those reports are posted
 * to the map's UI thread before they touch Compose state. With the panel closed but a layer
 * active, only the attribution is shown.
 */
package ru.melvelix.app.presentation

import android.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.TilesOverlay
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.sentinel.LayerSpec
import ru.melvelix.app.sentinel.Product
import ru.melvelix.app.sentinel.SceneDates
import ru.melvelix.app.sentinel.Season
import ru.melvelix.app.sentinel.SentinelTileProvider
import ru.melvelix.app.sentinel.TileCache

/**
 * Снимки Sentinel-2 в просмотрщике: кнопка «Sentinel-2», [SentinelPanel], плитки [SentinelTileProvider] поверх
 * подложки и подпись источника. Поиск дат, σ местного контраста и сохранение вида идут вне главного потока.
 */
@Composable
internal fun BoxScope.SentinelLayer(map: MapView) {
    val ctx = LocalContext.current
    val skin = localSkin.current
    val scope = rememberCoroutineScope()
    // remember creates one provider and sets the shared cache once per entry into composition. The
    // provider forwards finished tiles to the map's own handler, so the map redraws as they
    // arrive.
    val provider = remember {
        // The COGs' headers and tiles read over HTTP are kept on disk for the next views.
        TileCache.shared = TileCache(File(ctx.cacheDir, "cog"), 256L shl 20)
        SentinelTileProvider(ctx).apply { tileRequestCompleteHandlers.add(map.tileRequestCompleteHandler) }
    }
    var open by remember { mutableStateOf(false) }
    val sentProduct = remember { mutableStateOf(Product.NDVI) }
    var local by remember { mutableStateOf(false) }
    var season by remember { mutableStateOf(Season.default()) }
    var dates by remember { mutableStateOf(emptyList<SceneDates.DateOption>()) }
    var date by remember { mutableStateOf<SceneDates.DateOption?>(null) }
    var spec by remember { mutableStateOf<LayerSpec?>(null) }
    // The slider works in 0..1 while the provider's alpha is 0..255; an alpha of 204 starts the
    // slider at 0.8.
    var opacity by remember { mutableFloatStateOf(provider.tileAlpha / 255f) }
    var searching by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    val sentMsg = remember { mutableStateOf<String?>(null) }
    // Count of tiles still being computed, copied from provider.busy by the progress callback.
    var busy by remember { mutableIntStateOf(0) }
    var tileError by remember { mutableStateOf<String?>(null) }
    // Bumped on map moves and read further down, so this composable recomposes after each move.
    val bboxTick = remember { mutableIntStateOf(0) }

    DisposableEffect(map) {
        // Over the base layer, under the place names, the map, the scan and the markers.
        val overlay = TilesOverlay(provider, ctx).apply { loadingBackgroundColor = Color.TRANSPARENT; loadingLineColor = Color.TRANSPARENT }
        // minOf keeps the index valid: 1 puts the overlay just above the first overlay, and 0 is
        // used when the list is empty.
        map.overlays.add(minOf(1, map.overlays.size), overlay)
        val ticks = BboxTickListener(bboxTick).also { map.addMapListener(it) }
        // Called on the tile threads.
        provider.onProgress = { map.post { busy = provider.busy.get(); tileError = provider.lastError } }
        onDispose { map.removeMapListener(ticks) }
    }
    // The layer of the picked date, product and mode; local anomaly colours are scaled by σ over the view.
    LaunchedEffect(date, sentProduct.value, local) {
        // Clearing the spec first hides stale tiles while the new layer is built. A key change
        // cancels the running build, and CancellationException is rethrown so that cancellation is
        // not reported as a failure.
        spec = null
        provider.spec = null
        val d = date
        if (d != null) try {
            val box = map.boundingBox
            // σ is computed over the current box only for index products in local mode; every
            // other case passes 0.05.
            val sigma = if (local && sentProduct.value.isIndex) withContext(Dispatchers.IO) { mapViewerScreenSigma(d, box, sentProduct) } else 0.05f
            spec = LayerSpec(d.scenes, d.date, sentProduct.value, local, sigma).also { provider.spec = it }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            sentMsg.value = "Слой не построен: ${e.message}"
        }
        map.invalidate()
    }
    // Converts the slider back to alpha; opacity 0.2 gives 0.2 × 255 = 51.
    LaunchedEffect(opacity) { provider.tileAlpha = (opacity * 255).roundToInt(); map.invalidate() }

    // The box is captured when search is called, so the dates belong to the view at tap time even
    // if the map moves during the search.
    fun search(s: Season) {
        val box = map.boundingBox
        scope.launch {
            // Clearing date also restarts the layer effect, which drops the layer that was shown.
            searching = true; sentMsg.value = null; date = null; dates = emptyList()
            try {
                dates = withContext(Dispatchers.IO) { sentinelSearchBody(box, s) }
                if (dates.isEmpty()) sentMsg.value = "Снимков над этим местом нет: ${s.title}"
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                sentMsg.value = "Поиск снимков не удался: ${e.message}"
            }
            // Reset after a success and after a reported failure alike.
            searching = false
        }
    }
    fun save(s: LayerSpec) {
        // As with search, the view saved is the one visible at tap time.
        val box = map.boundingBox
        scope.launch {
            saving = true; sentMsg.value = null
            try {
                // sentinelSaveBody also receives the scope and sentMsg; its result's name goes
                // into the success message.
                val m = withContext(Dispatchers.IO) { sentinelSaveBody(ctx, s, box, scope, sentMsg) }
                sentMsg.value = "Сохранено в «Мои карты»: ${m.name}"
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                sentMsg.value = "Не сохранено: ${e.message}"
            }
            saving = false
        }
    }

    // Reading the tick subscribes this composable to map moves, so zoomOk is re-evaluated after
    // each move.
    bboxTick.intValue
    val zoomOk = map.zoomLevelDouble >= SentinelTileProvider.MIN_ZOOM
    Box(Modifier.align(Alignment.TopStart).statusBarsPadding().padding(top = 134.dp, start = 8.dp)) {
        // Highlighted while the panel is open or a layer is active; a tap only toggles the panel.
        Chip("Sentinel-2", open || spec != null) { open = !open }
    }
    val s = spec
    // Dismissing clears the date, which makes the layer effect drop the layer, and closes the
    // panel. The message slot prefers sentMsg, then the last tile error, then an empty string.
    // Saving also requires a built spec, because s?.let does nothing while spec is null.
    if (open) SentinelPanel(
        sentProduct.value, { sentProduct.value = it }, zoomOk && !saving, ::search, season, { season = it },
        dates, date, { date = it }, { date = null; open = false; sentMsg.value = null }, opacity, { opacity = it },
        saving, busy, local, { local = it }, searching, { s?.let(::save) },
        sentMsg.value ?: tileError?.let { "Плитка не посчитана: $it" } ?: "", s?.attribution ?: "",
        SentinelTileProvider.MIN_ZOOM, provider.maximumZoomLevel,
        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(8.dp),
    )
    else if (s != null) Text(
        s.attribution,
        Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(8.dp, 8.dp, 8.dp, 48.dp)
            .background(skin.panel.copy(alpha = 0.8f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = skin.onSurface, fontSize = 10.sp,
    )
}
