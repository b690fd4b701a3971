/*
 * Renders a tracker screen where the user starts and stops GPS track recording, watches live
 * statistics and manages saved tracks through dialogs for map viewing, export, renaming and
 * deletion. Screen state lives in remembered Compose state inside TrackerScreen. Recording is
 * driven through the TrackRecorder object and stored tracks through Tracks, so the local list is
 * reloaded with Tracks.all after every change to storage. Exports go through system
 * create-document launchers, and the track being exported is parked in exportingMeta before a
 * launcher opens, because the result callback receives only a URI. Stat and Mini are small styled
 * building blocks, and createTestTrack synthesizes a looped route so the screen can be tried
 * without walking.
 */
package ru.melvelix.app.presentation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import ru.melvelix.app.chat.lastLocation
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.data.TrackFocus
import ru.melvelix.app.data.TrackIO
import ru.melvelix.app.data.TrackMeta
import ru.melvelix.app.data.TrackPoint
import ru.melvelix.app.data.Tracks
import ru.melvelix.app.tracker.TrackRecorder
import kotlin.math.cos
import kotlin.math.sin

/**
 * onOpenHome is used both by the header button and after choosing a track to show on the map;
 * onBack only leaves the screen.
 */
@Composable
fun TrackerScreen(onOpenHome: () -> Unit, onBack: () -> Unit) {
    // Трекер: запись, список треков и экспорт; обложка — дубовый скин.
    Skinned(oakSkin) {
        val skin = LocalSkin.current
        val ctx = LocalContext.current
        // Loaded once when the composable enters and kept across recompositions, so it goes stale
        // unless every save, delete, rename or test-track creation below reassigns it.
        var tracks by remember { mutableStateOf(Tracks.all(ctx)) }
        var msg by remember { mutableStateOf<String?>(null) }
        var selected by remember { mutableStateOf<TrackMeta?>(null) }
        var renaming by remember { mutableStateOf<TrackMeta?>(null) }
        var askTestTrack by remember { mutableStateOf(false) }
        var exportingMeta by remember { mutableStateOf<TrackMeta?>(null) }
        // Its only job is to change once a second so that the elapsed-time remember below
        // recomputes.
        var tick by remember { mutableIntStateOf(0) }
        // Keying the LaunchedEffect on this value restarts the ticking loop when recording begins,
        // and because the loop re-checks TrackRecorder.recording on each pass, it ends within a
        // second of stopping.
        val recording = TrackRecorder.recording
        // тикает каждую секунду, пока запись идёт (для таймера и счётчика)
        LaunchedEffect(recording) { while (TrackRecorder.recording) { delay(1000); tick++ } }

        // пишет байты в выбранный документ и сообщает итог
        fun writeUri(uri: Uri, bytes: ByteArray) =
            runCatching { ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }; msg = "Сохранено" }
                .onFailure { msg = "Ошибка сохранения" }

        // Each export launcher asks the system to create a document of its MIME type, then
        // re-reads the points of exportingMeta from Tracks and writes them. A cancelled picker
        // gives a null URI, so nothing is written. GPX and KML text becomes bytes through Kotlin's
        // UTF-8 default, while TrackIO.kmz already yields bytes.
        val gpxLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/gpx+xml")
        ) { uri -> exportingMeta?.let { m -> uri?.let { writeUri(it, TrackIO.gpx(m, Tracks.points(ctx, m.id)).toByteArray()) } } }
        val kmlLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/vnd.google-earth.kml+xml")
        ) { uri -> exportingMeta?.let { m -> uri?.let { writeUri(it, TrackIO.kml(m, Tracks.points(ctx, m.id)).toByteArray()) } } }
        val kmzLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/vnd.google-earth.kmz")
        ) { uri -> exportingMeta?.let { m -> uri?.let { writeUri(it, TrackIO.kmz(m, Tracks.points(ctx, m.id))) } } }
        // Only permissions still missing are requested, so fine location may be absent from the
        // result map; the extra checkSelfPermission covers that case. A refused notification
        // permission never blocks recording; only a lack of fine location does.
        val permLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { res -> if (res[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) TrackRecorder.start(ctx)
        else msg = "Без доступа к геолокации запись невозможна" }

        // запрашивает только недостающие разрешения; если всё выдано — сразу стартует запись
        fun startRecording() {
            // On API 33 and later, notifications also need a runtime permission; below 33 only
            // fine location is checked. Example: with location granted and notifications denied on
            // API 34, the list has one element and the launcher runs, and its callback still
            // starts recording.
            val perms = buildList {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    add(Manifest.permission.ACCESS_FINE_LOCATION)
                if (Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                    add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (perms.isEmpty()) TrackRecorder.start(ctx) else permLauncher.launch(perms.toTypedArray())
        }

        ScreenBackdrop {
            Column(
                Modifier.fillMaxSize().systemBarsPadding().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Mini("Назад", onClick = onBack)
                    Text("Трекер", color = skin.onSurface, fontSize = 22.sp, fontFamily = ustavFamily)
                    Mini("Точка \uD83D\uDCCD", onClick = onOpenHome)
                }

                // активная запись с live-статистикой
                if (recording) {
                    // пересчитывается на каждом тике
                    val elapsed = remember(tick) { (System.currentTimeMillis() - TrackRecorder.startedAt) / 1000 }
                    Column(Modifier.fillMaxWidth().padding(14.dp)) {
                        // Elapsed seconds are split into hours, minutes and seconds, so 3725 s
                        // shows as 01:02:05. Hours are not capped, and 360000 s prints as
                        // 100:00:00.
                        Text("Идёт запись ${String.format("%02d:%02d:%02d", elapsed / 3600, (elapsed % 3600) / 60, elapsed % 60)}",
                            color = skin.gold, fontSize = 16.sp, fontFamily = ustavFamily)
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                            Stat("Точки", TrackRecorder.pointCount.toString(), Modifier.weight(1f))
                            // distanceM is in metres, so 1534 m prints as 1.53 км. String.format
                            // uses the device's default locale, which can change the decimal
                            // separator.
                            Stat("Дистанция", String.format("%.2f км", TrackRecorder.distanceM / 1000.0), Modifier.weight(1f))
                            Stat("Скорость", String.format("%.1f км/ч", TrackRecorder.lastSpeedKmh), Modifier.weight(1f))
                            // While no altitude is known, lastAlt is null and a dash is shown;
                            // otherwise toInt truncates toward zero, so 152.9 shows as 152.
                            Stat("Высота", "${TrackRecorder.lastAlt?.toInt()?.toString() ?: "—"} м", Modifier.weight(1f))
                        }
                        Mini("Остановить и сохранить") {
                            // Stop first, so the track is saved before the list is reloaded and
                            // the new entry appears; null means too few points, nothing saved.
                            val saved = TrackRecorder.stopAndSave(ctx); tracks = Tracks.all(ctx)
                            msg = if (saved != null) "Трек сохранён" else "Точек слишком мало — трек не сохранён"
                        }
                    }
                } else {
                    // Goes through startRecording rather than TrackRecorder.start, so permissions
                    // are checked first.
                    Mini("Записать трек", Modifier.fillMaxWidth()) { startRecording() }
                }

                Mini("Тестовый маршрут", Modifier.fillMaxWidth()) { askTestTrack = true }

                // The last status message from any action stays visible until another action
                // replaces it; nothing clears it.
                msg?.let { Text(it, color = skin.gold, fontSize = 13.sp, fontFamily = poluustavFamily, maxLines = 4) }

                Text(
                    if (tracks.isEmpty()) "Записанных треков пока нет. Нажми «Записать трек» и пойди погулять."
                    else "Записанные треки",
                    color = skin.onSurface,
                    fontSize = 14.sp,
                    fontFamily = poluustavFamily,
                )

                // Tapping a row only opens the detail dialog below; every action on a track
                // happens there.
                for (t in tracks) {
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { selected = t }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(t.name, color = skin.onSurface, fontSize = 14.sp, fontFamily = poluustavFamily, modifier = Modifier.weight(1f))
                    }
                }
            }
        }

        if (askTestTrack) {
            AlertDialog(
                onDismissRequest = { askTestTrack = false },
                confirmButton = {
                    Mini("Создать") {
                        // The returned TrackMeta is ignored; the list reload that follows picks up
                        // whatever was saved.
                        createTestTrack(ctx)
                        tracks = Tracks.all(ctx)
                        msg = "Тестовый маршрут добавлен"
                        askTestTrack = false
                    }
                },
                dismissButton = { Mini("Отмена") { askTestTrack = false } },
                title = { Text("Тестовый маршрут", color = skin.onSurface, fontFamily = ustavFamily) },
                text = { Text("Создать кольцевой маршрут вокруг последней известной точки?", color = skin.onSurfaceDim, fontFamily = poluustavFamily) },
                containerColor = skin.backdropBottom,
            )
        }

        // Detail dialog for one track. Delete removes the track from storage at once, with no
        // second confirmation, and then reloads the list.
        selected?.let { t ->
            AlertDialog(
                onDismissRequest = { selected = null },
                confirmButton = {
                    Mini("Удалить") { Tracks.remove(ctx, t.id); tracks = Tracks.all(ctx); selected = null; msg = "Трек удалён" }
                },
                dismissButton = { Mini("Закрыть") { selected = null } },
                title = { Text(t.name, color = skin.onSurface, fontFamily = ustavFamily) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The selection is cleared before navigating, and the track id is handed
                        // to TrackFocus before onOpenHome runs.
                        Mini("Посмотреть на карте", Modifier.fillMaxWidth()) { selected = null; TrackFocus.show(t.id); onOpenHome() }
                        // exportingMeta must be set before launch because the launcher callback
                        // reads it. The suggested file name swaps spaces for underscores, so a
                        // track named "Walk 1" is offered as Walk_1.gpx.
                        Mini("Экспорт в GPX", Modifier.fillMaxWidth()) { exportingMeta = t; gpxLauncher.launch(t.name.replace(" ", "_") + ".gpx") }
                        Mini("Экспорт в KML", Modifier.fillMaxWidth()) { exportingMeta = t; kmlLauncher.launch(t.name.replace(" ", "_") + ".kml") }
                        Mini("Экспорт в KMZ", Modifier.fillMaxWidth()) { exportingMeta = t; kmzLauncher.launch(t.name.replace(" ", "_") + ".kmz") }
                        // Setting renaming and clearing selected in one click swaps one dialog for
                        // the other.
                        Mini("Переименовать", Modifier.fillMaxWidth()) { renaming = t; selected = null }
                    }
                },
                containerColor = skin.backdropBottom,
            )
        }

        // draft is keyed on the track id, so opening rename for another track starts from that
        // track's current name, not the previous draft. The draft reaches Tracks.rename unchanged,
        // even when empty.
        renaming?.let { m ->
            var draft by remember(m.id) { mutableStateOf(m.name) }
            AlertDialog(
                onDismissRequest = { renaming = null },
                confirmButton = {
                    Mini("Сохранить") {
                        Tracks.rename(ctx, m.id, draft)
                        tracks = Tracks.all(ctx)
                        renaming = null
                    }
                },
                dismissButton = { Mini("Отмена") { renaming = null } },
                title = { Text("Новое имя", color = skin.onSurface, fontFamily = ustavFamily) },
                text = {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                },
                containerColor = skin.backdropBottom,
            )
        }
    }
}

/**
 * Shows the label above the value in one column; callers give each Stat weight(1f), so the four
 * stats share the row evenly.
 */
@Composable
private fun Stat(label: String, value: String, modifier: Modifier = Modifier) {
    val skin = LocalSkin.current
    Column(modifier) {
        Text(label, color = skin.onSurfaceDim, fontSize = 11.sp, fontFamily = poluustavFamily)
        Text(value, color = skin.onSurface, fontSize = 17.sp, fontFamily = ustavFamily)
    }
}

// Компактная золотая кнопка для панели записи и диалогов трекера.
@Composable
private fun Mini(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Gold fill with backdropBottom text, which is the same colour the dialogs use for their
    // container, so buttons stand out inside them.
    val skin = LocalSkin.current
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(containerColor = skin.gold, contentColor = skin.backdropBottom),
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
    ) { Text(label, fontSize = 13.sp, fontFamily = ustavFamily) }
}

// тестовый прогон: 30 мин кольца вокруг текущей точки, начиная с этого момента
private fun createTestTrack(ctx: Context): TrackMeta? {
    // Falls back to a fixed coordinate pair when no last location is known, so a test route is
    // always generated.
    val here = lastLocation(ctx) ?: Pair(55.7539, 37.6208)
    val lat0 = here.first; val lon0 = here.second
    val start = System.currentTimeMillis()
    val R = 300.0 // радиус кольца, м
    // These are rough metre-to-degree factors: a degree of latitude is taken as 111 km, and a
    // degree of longitude shrinks with cos(latitude). At 60°, cos is 0.5, so one metre is 1/55500
    // of a degree of longitude. Near the poles cos approaches zero and this factor grows without
    // bound.
    val degLat = 1.0 / 111_000.0
    val degLon = 1.0 / (111_000.0 * cos(Math.toRadians(lat0)))
    val n = 120 // точки каждые 15 с, всего 1800 с = 30 мин
    // 0..n gives 121 points, so the last one sits at angle 2π and closes the loop on the first.
    // Timestamps run from start to start + 1 800 000 ms, which matches the 1800 passed to
    // Tracks.save.
    val points = (0..n).map { i ->
        val ang = i * 2 * Math.PI / n
        // The two ripple terms add at most 85 m either way, so the radius stays between 215 m and
        // 385 m.
        val rr = R + 60 * sin(3 * ang) + 25 * cos(7 * ang) // лёгкая рябь радиуса
        TrackPoint(
            lat0 + rr * sin(ang) * degLat,
            lon0 + rr * cos(ang) * degLon,
            150.0,
            start + i * 15_000L,
        )
    }
    // The name carries the day, month and time of the start in a Russian locale, so two test
    // tracks created within the same minute get the same name.
    val name = "Тестовый маршрут " + java.text.SimpleDateFormat("dd.MM HH:mm", java.util.Locale("ru")).format(java.util.Date(start))
    return Tracks.save(ctx, name, points, start, 1800)
}
