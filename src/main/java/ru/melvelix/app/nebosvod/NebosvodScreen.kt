/*
 * Builds the satellite sky screen: it asks for fine-location permission, starts a GnssSource while
 * access is held, and renders its snapshot as a quality verdict, per-system counts, a sky view, a
 * Sun and Moon line and signal bars. Data flows one way: the source's state and heading flows are
 * collected into Compose state, and each row reads the same snapshot. The Sun and Moon positions
 * are computed once, when coordinates first appear, on a background dispatcher. Starting and
 * stopping the source follows the permission flag and the screen's lifetime through one disposable
 * effect.
 */
package ru.melvelix.app.nebosvod

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.TopStrip
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

/**
 * «Небосвод» — экран спутников ГНСС: оценка приёма, созвездия, Солнце и Луна, сила сигнала.
 */
@Composable
fun NebosvodScreen(onBack: () -> Unit) {
    Skinned(oakSkin) {
        val skin = LocalSkin.current
        val context = LocalContext.current
        // Remembered so recomposition reuses one source; it gets the application context rather
        // than the screen's context.
        val source = remember { GnssSource(context.applicationContext) }

        // The starting value reflects the permission already held; after that, only the launcher
        // callback changes it.
        var granted by remember {
            mutableStateOf(
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED,
            )
        }
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }

        var liveSky by remember { mutableStateOf(true) }

        // Keyed on the permission flag: when access is granted the effect restarts and starts the
        // source, and stop runs whenever the key changes or the screen leaves composition.
        DisposableEffect(granted) {
            if (granted) source.start()
            onDispose { source.stop() }
        }
        val snapshot by source.state.collectAsState()
        val heading by source.heading.collectAsState()
        // Recomputed only when the collected snapshot changes, not on every recomposition.
        val verdict = remember(snapshot) { GnssVerdict.evaluate(snapshot) }

        var sky by remember { mutableStateOf<SunMoon.Sky?>(null) }
        // Положение Солнца и Луны пересчитывается, когда появляются координаты.
        LaunchedEffect(snapshot.lat != null) {
            // Reads the flow's current value at launch time rather than the captured snapshot, so
            // the coordinates are the freshest available. Because the key is a Boolean, this runs
            // when a fix first appears, or again after it is lost and regained, and not on every
            // position update.
            val fix = source.state.value
            val la = fix.lat
            val lo = fix.lon
            if (la != null && lo != null) {
                // The time is read once here, so the sky does not advance while the fix stays
                // present.
                sky = withContext(Dispatchers.Default) { SunMoon.sky(la, lo, System.currentTimeMillis()) }
            }
        }

        ScreenBackdrop {
            Column(Modifier.fillMaxSize()) {
                TopStrip(title = "Небосвод", onBack = onBack)

                if (!granted) {
                    Notice(
                        text = "Нужен доступ к местоположению — только для определения координат.",
                        cta = "Дать доступ",
                        onCta = { launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION) },
                    )
                } else {
                    Verdict(verdict)
                    Systems(snapshot)
                    // weight(1f) lets the sky take all vertical space left over after the
                    // fixed-height rows above and below it.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(horizontal = 45.dp),
                    ) {
                        SkySky(snapshot, heading, sky, liveSky, skin)
                    }
                    SkyLine(sky)
                    SignalBars(snapshot)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // The label names the current mode, and each tap flips the flag passed to
                        // SkySky.
                        Toggle(text = if (liveSky) "Сейчас" else "Ночь", on = liveSky) {
                            liveSky = !liveSky
                        }
                    }
                    Hint(text = "Небо в покое без беспорядка — телефон лёг ровно или нет магнитометра. Наклони — и оно закрутится и встанет на место.")
                }
            }
        }
    }
}

@Composable
private fun Verdict(v: GnssVerdict.Result) {
    val skin = LocalSkin.current
    // NONE uses the theme's dim text colour, while the other three levels use fixed colours.
    val tone = when (v.level) {
        GnssVerdict.Level.GOOD -> Color(0xFF6FCF7C)
        GnssVerdict.Level.FAIR -> Color(0xFFF2C14E)
        GnssVerdict.Level.WAIT -> Color(0xFFFF7A5C)
        GnssVerdict.Level.NONE -> skin.onSurfaceDim
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = tone, fontWeight = FontWeight.Bold, fontFamily = ustavFamily)) {
                    append(v.level.title.uppercase())
                }
                append(" · ")
                append(v.headline)
            },
            color = skin.onSurface,
            fontSize = 13.sp,
            fontFamily = poluustavFamily,
            textAlign = TextAlign.Center,
        )
        // Formatted with the default locale and one decimal, so 1.25 becomes "HDOP 1.3", or "1,3"
        // where the locale uses a decimal comma.
        val hdop = v.hdop?.let { "HDOP %.1f".format(it) }
        // Null parts are dropped, so with no advice and no HDOP this line is an empty string.
        val tail = listOfNotNull(v.advice, hdop).joinToString(" · ")
        Text(
            text = tail,
            color = skin.onSurfaceDim,
            fontSize = 11.sp,
            fontFamily = poluustavFamily,
            textAlign = TextAlign.Center,
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Systems(snap: GnssSnapshot) {
    val skin = LocalSkin.current
    // Systems with more satellites in use come first; sortedByDescending is stable, so ties keep
    // the order in which groupBy first met each system.
    val groups = snap.sats.groupBy { it.system }.toList()
        .sortedByDescending { it.second.count { s -> s.used } }
    // With no satellites at all the row is not shown.
    if (groups.isEmpty()) return
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        groups.forEach { (sys, list) ->
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(skin.panel)
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(7.dp).clip(RoundedCornerShape(4.dp)).background(Color(sys.color)))
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "${sys.title} ${list.count { it.used }}/${list.size}",
                    color = skin.onSurface,
                    fontSize = 10.5.sp,
                    fontFamily = poluustavFamily,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}

/** Время «HH:mm» или прочерк. */
private fun formatTime(fmt: SimpleDateFormat, ms: Long?): String =
    ms?.let { fmt.format(Date(it)) } ?: "—"

/** Длительность в «Х ч Y мин» — для обратного отсчёта до конца светлого времени. */
private fun dur(ms: Long): String {
    // Negative durations clamp to zero, and leftover seconds are truncated: 5_400_000 ms is 90
    // min, which gives "1 ч 30 мин", and 59_999 ms gives "0 мин".
    val min = (ms / 60_000L).coerceAtLeast(0L)
    val h = min / 60
    val m = min % 60
    return if (h > 0) "$h ч $m мин" else "$m мин"
}

/**
 * Понятная строка под небом: сколько светлого времени осталось до заката (или когда
 * будет восход), а также фаза и восход/заход Луны.
 */
@Composable
private fun SkyLine(sky: SunMoon.Sky?) {
    val skin = LocalSkin.current
    sky ?: return // координат ещё нет — строка появится позже
    // Remembered so the formatter is built once; it formats in the device's default time zone.
    val fmt = remember { SimpleDateFormat("HH:mm", Locale("ru")) }
    // The time is read on each recomposition, so the countdown only moves when something else
    // causes this row to recompose.
    val now = System.currentTimeMillis()

    val sunText = if (sky.sunUp) {
        // If the Sun is up but there is no sunset time, this gives null, and the text below shows
        // a dash.
        sky.sunset?.let { "светлого времени ещё ${dur(it - now)} · закат ${formatTime(fmt, sky.sunset)} · сумерки до ${formatTime(fmt, sky.duskEnd)}" }
    } else {
        "Солнце под горизонтом · восход ${formatTime(fmt, sky.sunrise)}"
    }

    val phase = SunMoon.phaseWord(sky.moonLit, sky.moonWaxing)
    // Truncates, not rounds: a fraction of 0.997 shows as 99 %.
    val pct = (sky.moonLit * 100).toInt()
    // Луна над горизонтом — показываем заход, иначе — восход.
    val moonEvent = if (sky.moon.alt > 0) {
        "над горизонтом, заход ${formatTime(fmt, sky.moonset)}"
    } else {
        "восход ${formatTime(fmt, sky.moonrise)}"
    }
    val moonTail = "Луна: $phase, $pct % · $moonEvent"

    Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalAlignment = Alignment.Start) {
        Text("☉ " + (sunText ?: "—"), color = Color(0xFFFFD23F), fontSize = 13.sp, fontFamily = poluustavFamily)
        Text("☾ $moonTail", color = skin.onSurface, fontSize = 13.sp, fontFamily = poluustavFamily)
    }
}

@Composable
private fun SignalBars(snap: GnssSnapshot) {
    val skin = LocalSkin.current
    // Systems are ordered by enum ordinal, and satellites within each system by svid, so the bar
    // order stays stable between snapshots.
    val groups = snap.sats.groupBy { it.system }.toSortedMap(compareBy { it.ordinal })
        .mapValues { (_, list) -> list.sortedBy { it.svid } }
    if (groups.isEmpty()) return
    Text(
        text = "Сила сигнала",
        modifier = Modifier.padding(start = 16.dp, top = 8.dp),
        color = skin.gold,
        fontSize = 12.sp,
        fontFamily = poluustavFamily,
    )
    Canvas(Modifier.fillMaxWidth().height(26.dp).padding(horizontal = 16.dp, vertical = 3.dp)) {
        // Every satellite gets one slot, and the gaps fall only between system groups.
        val total = groups.values.sumOf { it.size }
        val gap = 3.dp.toPx()
        // For example, a 300 px width with 3 groups and 20 satellites gives (300 − 2·3) / 20 =
        // 14.7 px per slot.
        val slot = (size.width - gap * (groups.size - 1)) / total
        var x = 0f
        groups.forEach { (sys, sats) ->
            val col = Color(sys.color)
            // A faint band spans the whole group, so satellites with no signal still take up
            // visible room.
            drawRect(col.copy(alpha = 0.14f), Offset(x, 0f), Size(slot * sats.size, size.height))
            sats.forEachIndexed { i, s ->
                val n = ((s.cn0 - 15f) / 30f).coerceIn(0f, 1f)
                if (n > 0f) {
                    // Used satellites stay brighter at the same signal: at n = 0.5 the alpha is
                    // 0.675 if used and 0.27 if not.
                    val a = if (s.used) 0.35f + 0.65f * n else 0.12f + 0.30f * n
                    // The half-pixel offset and the width reduced by one pixel leave a one-pixel
                    // seam between neighbouring bars.
                    drawRect(col.copy(alpha = a), Offset(x + slot * i + 0.5f, 0f), Size(slot - 1f, size.height))
                }
                // The strip marking a satellite as used is drawn even when its signal bar was
                // skipped.
                if (s.used) drawRect(
                    Color(0xFFF1D58A), Offset(x + slot * i + 0.5f, size.height - 2.dp.toPx()),
                    Size(slot - 1f, 2.dp.toPx()),
                )
            }
            // Moves past this group's slots plus one gap, so the last group ends flush with the
            // right edge.
            x += slot * sats.size + gap
        }
    }
}

@Composable
private fun Toggle(text: String, on: Boolean, onClick: () -> Unit) {
    val skin = LocalSkin.current
    // When on, the fill and the border share one colour and the text turns dark; when off, only a
    // dim outline shows.
    Box(
        modifier = Modifier
            .height(30.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(if (on) skin.gold else Color.Transparent)
            .border(1.dp, if (on) skin.gold else skin.onSurfaceDim, RoundedCornerShape(15.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (on) Color(0xFF1A0E05) else skin.onSurface, fontSize = 12.sp, fontFamily = poluustavFamily)
    }
}

@Composable
private fun Hint(text: String) {
    val skin = LocalSkin.current
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = skin.onSurfaceDim,
        fontSize = 11.sp,
        fontFamily = poluustavFamily,
    )
}

@Composable
private fun Notice(text: String, cta: String?, onCta: () -> Unit) {
    val skin = LocalSkin.current
    // The first padding is an outer margin outside the clipped panel, and the second insets the
    // text inside the panel.
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp).clip(RoundedCornerShape(12.dp)).background(skin.panel).padding(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text, color = skin.onSurface, fontSize = 13.sp, fontFamily = poluustavFamily)
        // With a null call-to-action only the message is shown, and onCta is never reachable.
        cta?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = 8.dp).clickable(onClick = onCta),
                color = skin.gold,
                fontSize = 15.sp,
                fontFamily = ustavFamily,
            )
        }
    }
}
