/*
 * Shows a Compose dialog that offers to download the offline OSM layer pack once the device is
 * online, then reports progress and the final message. A default-network callback re-runs
 * checkNetwork on the main thread, and checkNetwork flips the shared show and metered states only
 * while shouldAsk allows it. Persisted "never" and "later until" preferences suppress the offer.
 * The dialog's buttons and body switch between three states read from OsmPackDownload: running,
 * finished with a result, or idle. A separate one-off dialog shows the result when the download
 * finishes after the offer was hidden.
 */
package ru.melvelix.app.osm

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.melvelix.app.core.ui.theme.gold
import ru.melvelix.app.core.ui.theme.oakBottom
import ru.melvelix.app.core.ui.theme.parchment
import ru.melvelix.app.core.ui.theme.poluustavFamily

private const val PREF = "melvelix_osm_prompt"
private const val KEY_NEVER = "never"
private const val KEY_LATER_UNTIL = "later_until"
/**
 * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, added to the current time when "later" is pressed.
 */
private const val LATER_MS = 3L * 24 * 60 * 60 * 1000 // «позже» — спросить через 3 дня

private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

/** Стоит ли вообще спросить (пакет не стоит и не качается, не нажат «never», «later» в прошлом). */
private fun shouldAsk(ctx: Context): Boolean {
    if (OsmPack.installed(ctx) || OsmPackDownload.running) return false
    val p = prefs(ctx)
    if (p.getBoolean(KEY_NEVER, false)) return false
    // The stored deadline defaults to 0, so before "later" is ever pressed any current time passes
    // this check.
    return System.currentTimeMillis() >= p.getLong(KEY_LATER_UNTIL, 0L)
}

/**
 * Returns the pair (online, metered); metered means the network lacks NOT_METERED. A missing
 * connectivity service or no active network yields (false, false), which reads as offline.
 */
private fun network(ctx: Context): Pair<Boolean, Boolean> {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false to false
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false to false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) to
        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
}

/** Показываем ТОЛЬКО если: уже в онлайне + пакет не стоит + не отказано. */
private fun checkNetwork(
    ctx: Context,
    show: androidx.compose.runtime.MutableState<Boolean>,
    metered: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Once the dialog is up, later network events are ignored, so metered keeps the value seen
    // when the offer first appeared.
    if (!show.value && shouldAsk(ctx)) {
        val (isOnline, isMetered) = network(ctx)
        if (isOnline) {
            metered.value = isMetered
            show.value = true
        }
    }
}

/** Спрашивает «скачать офлайн-слои OSM?» при появлении сети.
 *  Во время загрузки — прогресс-бар. Подключайте один раз. */
@Composable
fun OsmPackPrompt() {
    val ctx = LocalContext.current
    val show = remember { mutableStateOf(false) }
    val metered = remember { mutableStateOf(false) }
    val size = remember { mutableLongStateOf(-1L) }

    // Колбэк сети регистрируем один раз; реагирует на переход в онлайн.
    DisposableEffect(Unit) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Network callbacks are not delivered on the main thread, so each check is posted to the
        // main looper before it writes Compose state.
        val handler = Handler(Looper.getMainLooper())
        // Runs before registering so a device that is already online gets the offer without
        // waiting for a network change.
        checkNetwork(ctx, show, metered) // если уже в онлайне — оффер проявится
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post { checkNetwork(ctx, show, metered) }
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                handler.post { checkNetwork(ctx, show, metered) }
            }
        }
        // Any exception from registering or unregistering is swallowed; the prompt then relies
        // only on the initial check above.
        runCatching { cm?.registerDefaultNetworkCallback(cb) }
        onDispose { runCatching { cm?.unregisterNetworkCallback(cb) } }
    }

    // Объём — только когда диалог реально показан.
    LaunchedEffect(show.value) {
        // -1 marks "not fetched yet", so the remote size is requested once, on the first display,
        // and kept for later displays.
        if (show.value && size.longValue < 0) {
            size.longValue = withContext(Dispatchers.IO) { OsmPack.remoteSize() }
        }
    }

    // Результат загрузки (когда диалог уже закрыт) — разовое сообщение.
    val r = OsmPackDownload.result
    // Shown only while the offer is hidden, so the result is never drawn in two dialogs at once;
    // dismissing clears it so it appears once.
    if (r != null && !show.value) {
        AlertDialog(
            onDismissRequest = { OsmPackDownload.result = null },
            confirmButton = OsmPackPromptButton,
            title = OsmPackPromptTitle,
            text = { Text(r, color = parchment, fontSize = 14.sp, fontFamily = poluustavFamily) },
            containerColor = oakBottom,
        )
    }

    // With the offer hidden, nothing more is composed, though the callback stays registered.
    if (!show.value) return

    // A size of 0 or below adds no text; for example, 123,456,789 bytes becomes " (123 МБ)".
    val sizeText = if (size.longValue > 0) " (%.0f МБ)".format(size.longValue / 1e6) else ""
    AlertDialog(
        // Во время загрузки тапом мимо НЕ закрываем.
        onDismissRequest = { if (!OsmPackDownload.running) show.value = false },
        confirmButton = {
            when {
                // "Hide" only closes the window; the download keeps running and its result later
                // surfaces in the one-off dialog above.
                OsmPackDownload.running -> TextButton(onClick = { show.value = false }, content = OsmPackPromptHideContent)
                // Clears the result together with hiding, so the one-off result dialog does not
                // appear again.
                OsmPackDownload.result != null -> TextButton(onClick = { OsmPackDownload.result = null; show.value = false }, content = OsmPackPromptReadyContent)
                else -> TextButton(onClick = { OsmPackDownload.start(ctx) }, content = OsmPackPromptLoadContent)
            }
        },
        dismissButton = {
            if (!OsmPackDownload.running && OsmPackDownload.result == null) Row {
                // "Never" is stored permanently, so shouldAsk returns false from then on.
                TextButton(onClick = { prefs(ctx).edit().putBoolean(KEY_NEVER, true).apply(); show.value = false }, content = OsmPackPromptNeverAskContent)
                // "Later" sets a deadline three days ahead; until then shouldAsk returns false
                // even when the network changes.
                TextButton(onClick = {
                    prefs(ctx).edit().putLong(KEY_LATER_UNTIL, System.currentTimeMillis() + LATER_MS).apply()
                    show.value = false
                }, content = OsmPackPromptLaterContent)
            }
        },
        title = OsmPackPromptOfflineTitle,
        text = {
            Column {
                when {
                    OsmPackDownload.running -> {
                        val total = OsmPackDownload.total
                        // Unknown or zero total gives 0 progress; otherwise the fraction is
                        // clamped to 0..1, e.g. done 25,000,000 of total 100,000,000 gives 0.25.
                        val frac = if (total > 0) (OsmPackDownload.done.toFloat() / total).coerceIn(0f, 1f) else 0f
                        Text("Загрузка слоёв OSM…", color = parchment, fontSize = 14.sp, fontFamily = poluustavFamily)
                        Spacer(Modifier.height(10.dp))
                        LinearProgressIndicator(
                            progress = { frac },
                            modifier = Modifier.fillMaxWidth().height(6.dp),
                            color = gold,
                        )
                        Spacer(Modifier.height(6.dp))
                        // With a known total this reads e.g. "25.0 из 100.0 МБ"; before the total
                        // arrives it shows "Подключение…".
                        Text(
                            if (total > 0) "%.1f из %.1f МБ".format(OsmPackDownload.done / 1e6, total / 1e6)
                            else "Подключение…",
                            color = parchment.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                            fontFamily = poluustavFamily,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Окно можно скрыть — загрузка продолжится.",
                            color = parchment.copy(alpha = 0.6f),
                            fontSize = 12.sp,
                            fontFamily = poluustavFamily,
                        )
                    }
                    // Shown in the reopened offer when the download finished while this dialog
                    // stayed open.
                    OsmPackDownload.result != null ->
                        Text(OsmPackDownload.result!!, color = parchment, fontSize = 14.sp, fontFamily = poluustavFamily)
                    else -> {
                        Text(
                            "Загрузить пакет$sizeText с памятниками археологии, урочищами, " +
                                "историческими метками и охранными зонами по всей России? " +
                                "После загрузки эти слои карты работают в поле без связи.",
                            color = parchment, fontSize = 14.sp, fontFamily = poluustavFamily,
                        )
                        // The warning uses the metered flag captured by checkNetwork when the
                        // offer appeared.
                        if (metered.value) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Сейчас мобильный интернет — загрузка потратит трафик. Можно подождать Wi-Fi.",
                                color = gold, fontSize = 13.sp, fontFamily = poluustavFamily,
                            )
                        }
                    }
                }
            }
        },
        containerColor = oakBottom,
    )
}
