package ru.melvelix.app.weather

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.SectionLabel
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

/**
 * Fine and coarse location are asked for together; hasLocation is satisfied by either one.
 */
private val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

private fun hasLocation(ctx: Context) = LOCATION.any {
    ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
}

/** Погода в точке телефона: живое небо, сейчас, советы для поля, часы и дни. */
@Composable
fun WeatherScreen(onBack: () -> Unit) {
    Skinned(oakSkin) {
        val s = localSkin.current
        val ctx = LocalContext.current
        // Plain remember: after a configuration change the counter is back at 0 and the screen
        // loads again, with the cache allowed.
        var result by remember { mutableStateOf<WeatherRepo.Result?>(null) }
        var failure by remember { mutableStateOf<String?>(null) }
        var loading by remember { mutableStateOf(true) }
        // 0 is the first load; each refresh, and a granted permission, loads again past the cache.
        var refresh by remember { mutableIntStateOf(0) }
        // Any grant, even coarse alone, loads again, since the first load ran before permission
        // was given. Refusing both leaves the first result in place.
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (it.values.any { granted -> granted }) refresh++
        }
        // Runs once, alongside the first load, which does not wait for the answer.
        LaunchedEffect(Unit) { if (!hasLocation(ctx)) launcher.launch(LOCATION) }
        // A new counter value cancels a load still running; the CancellationException is rethrown
        // so the old effect ends instead of recording a failure. A failed load leaves result as it
        // was, so the last forecast stays on screen under the error.
        LaunchedEffect(refresh) {
            loading = true
            try {
                result = WeatherRepo.load(ctx, force = refresh > 0)
                failure = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An exception without a message shows its toString.
                failure = e.message ?: e.toString()
            }
            loading = false
        }

        Column(Modifier.fillMaxSize().background(s.backdropBottom).verticalScroll(rememberScrollState())) {
            val r = result
            Box(Modifier.fillMaxWidth().height(230.dp)) {
                r?.forecast?.now?.let { now ->
                    SkyScene(Weather.sky(now.code), now.isDay, now.cloud, now.precipitation, now.wind, now.windDir,
                        Modifier.fillMaxSize())
                }
                Text("‹ назад", color = s.gold, fontSize = 15.sp, fontFamily = poluustavFamily,
                    modifier = Modifier.padding(8.dp).clickable(onClick = onBack).padding(8.dp))
                // Dimmed and not clickable while loading, so taps cannot start overlapping loads.
                Icon(Icons.Outlined.Refresh, contentDescription = "Обновить",
                    tint = if (loading) s.onSurfaceDim else s.gold,
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                        .clickable(enabled = !loading) { refresh++ }.padding(8.dp).size(24.dp))
                // The place name shows only when it is not blank.
                if (r != null) Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
                    val now = r.forecast.now
                    if (r.place.isNotBlank()) Text(r.place, color = s.onSurface, fontSize = 15.sp, fontFamily = ustavFamily)
                    Text(Weather.fmtT(now.temp), color = s.goldHighlight, fontSize = 48.sp, fontWeight = FontWeight.Bold)
                    Text(Weather.describe(now.code), color = s.onSurface, fontSize = 16.sp, fontFamily = poluustavFamily)
                }
            }
            Column(Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With a forecast on screen a failure of the refresh is told with it; without one it is all there is.
                val notice = failure ?: r?.error
                // Uses the accent colour when the refresh failed or the result is marked stale. A
                // result's own error shows dim otherwise.
                if (notice != null) Text(notice, color = if (failure != null || r?.stale == true) s.accent else s.onSurfaceDim,
                    fontSize = 14.sp, fontFamily = poluustavFamily)
                // With no result, the body is the loading line or nothing; once loading ends in
                // failure, only the notice above remains.
                if (r == null) {
                    if (loading) Text("загрузка прогноза…", color = s.onSurfaceDim, fontSize = 14.sp)
                } else Details(r.forecast)
            }
        }
    }
}

/**
 * Lays out one forecast in cards: current readings, notes from Weather.fieldNotes, a
 * sideways-scrolling strip of hourly columns, one row per day and the fetch time. Numbers are
 * rounded to whole values with Locale.US.
 */
@Composable
private fun Details(f: Forecast) {
    val s = localSkin.current
    val now = f.now
    GoldCard {
        Line("ощущается как ${Weather.fmtT(now.feels)}")
        Line("влажность ${now.humidity} %")
        // Pressure arrives in hPa and is shown in mm Hg through Weather.mmHg.
        Line("давление ${"%.0f".format(Locale.US, Weather.mmHg(now.pressureHpa))} мм рт. ст.")
        Line("ветер ${"%.0f".format(Locale.US, now.wind)} м/с, ${Weather.windWord(now.windDir)} (${Weather.windShort(now.windDir)})" +
            ", порывы до ${"%.0f".format(Locale.US, now.gusts)} м/с")
    }
    SectionLabel("В поле")
    GoldCard { Weather.fieldNotes(f).forEach { Line("• $it") } }
    SectionLabel("По часам")
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Shows only the hours that hoursAhead(24) returns, each column 44 dp wide.
        f.hoursAhead(24).forEach { h ->
            Column(Modifier.background(s.panel).padding(8.dp).width(44.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(Weather.hh(h.time), color = s.onSurfaceDim, fontSize = 12.sp)
                WeatherIcon(Weather.sky(h.code), h.isDay, Modifier.size(32.dp))
                Text(Weather.fmtT(h.temp), color = s.onSurface, fontSize = 14.sp)
                Text("${h.rainChance} %", color = s.onSurfaceDim, fontSize = 11.sp)
            }
        }
    }
    // The count follows the days held, not a fixed number.
    SectionLabel("${f.days.size} дней")
    // Weekday and month names come out in Russian.
    val date = DateTimeFormatter.ofPattern("EE d MMM", Locale("ru"))
    GoldCard {
        f.days.forEach { d ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(d.date.format(date), color = s.onSurface, fontSize = 14.sp, modifier = Modifier.width(86.dp))
                WeatherIcon(Weather.sky(d.code), true, Modifier.size(28.dp))
                Text("${Weather.fmtT(d.tMax)} / ${Weather.fmtT(d.tMin)}", color = s.onSurface, fontSize = 14.sp,
                    modifier = Modifier.padding(start = 8.dp).width(86.dp))
                Text("${d.rainChance} %", color = s.onSurfaceDim, fontSize = 12.sp, modifier = Modifier.width(40.dp))
                // A missing sunrise or sunset shows as a dash.
                Text("${d.sunrise?.let(Weather::hh) ?: "—"}–${d.sunset?.let(Weather::hh) ?: "—"}", color = s.onSurfaceDim, fontSize = 12.sp)
            }
        }
    }
    // Hidden when fetchedAt is 0 or less; otherwise the epoch milliseconds are shown as local time
    // in the system zone.
    if (f.fetchedAt > 0) Text(
        "получено " + Weather.hh(Instant.ofEpochMilli(f.fetchedAt).atZone(ZoneId.systemDefault()).toLocalDateTime()),
        color = s.onSurfaceDim, fontSize = 12.sp, modifier = Modifier.padding(bottom = 16.dp),
    )
}

/**
 * A body line in the current skin's text colour.
 */
@Composable
private fun Line(text: String) =
    Text(text, color = localSkin.current.onSurface, fontSize = 14.sp, fontFamily = poluustavFamily)
