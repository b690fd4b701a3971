/*
 * Builds the OSM offline-pack screen: it shows whether the pack is installed and its metadata, the
 * pack's remote size, download progress, and the size of the online-request cache. Download state
 * lives in OsmPackDownload and is read straight from its fields, so the progress lines and the
 * disabled button follow it. The installed flag and the metadata are remembered against
 * OsmPackDownload.running, so they are read again whenever a download starts or ends. The remote
 * size is fetched once off the main thread, and the cache size is read once and then refreshed
 * only on tap.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.SectionLabel
import ru.melvelix.app.core.ui.SlavicHeader
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.osm.Osm
import ru.melvelix.app.osm.OsmPack
import ru.melvelix.app.osm.OsmPackDownload

/**
 * Экран офлайн-пакета слоёв OSM и кеша онлайн-запросов.
 */
@Composable
fun OsmPackScreen(onBack: () -> Unit) {
    Skinned(oakSkin) {
        val skin = LocalSkin.current
        val ctx = LocalContext.current
        // The download is OsmPackDownload's, the one the prompt runs too, so the two never write the same .part file;
        // the pack is read again each time a download ends.
        val busy = OsmPackDownload.running
        // Keyed on busy, so these are recomputed only when running flips, not on every
        // recomposition.
        val installed = remember(busy) { OsmPack.installed(ctx) }
        val meta = remember(busy) { OsmPack.meta(ctx) }
        // -1 means the remote size is not known yet; the size line stays hidden until a positive
        // value arrives.
        var remoteBytes by remember { mutableLongStateOf(-1L) }
        // Held as decimal megabytes (bytes / 1e6, not 2^20) and read once when the screen first
        // composes.
        var cacheMb by remember { mutableStateOf(Osm.cacheSize(ctx) / 1e6) }

        // The Unit key runs this once per entry into composition, so the remote size is not
        // re-fetched after a download.
        LaunchedEffect(Unit) {
            remoteBytes = withContext(Dispatchers.IO) { OsmPack.remoteSize() }
        }

        // Formats in decimal megabytes with one decimal and a comma separator, for example
        // 1_234_567 bytes → "1.2 МБ" → "1,2 МБ".
        fun mb(bytes: Long): String = "%.1f МБ".format(bytes / 1e6).replace('.', ',')

        ScreenBackdrop {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                SlavicHeader("Офлайн-слои OSM")
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                    Text("‹ Кабинет",
                        color = skin.gold, fontFamily = poluustavFamily,
                        modifier = Modifier.clickable { onBack() }.padding(bottom = 12.dp))
                    GoldCard {
                        Text(if (installed) "Пакет установлен" else "Пакет не установлен",
                            color = skin.gold, fontFamily = poluustavFamily)
                        for ((k, v) in meta) Text("$k: $v", color = skin.onSurfaceDim, fontFamily = poluustavFamily)
                        if (remoteBytes > 0) {
                            Text(mb(remoteBytes), color = skin.onSurfaceDim, fontFamily = poluustavFamily)
                        }
                        // Progress appears only while busy and once total is positive, so an
                        // unknown total never shows as "0,0 / 0,0".
                        if (busy && OsmPackDownload.total > 0) {
                            Text("${mb(OsmPackDownload.done)} / ${mb(OsmPackDownload.total)}",
                                color = skin.onSurfaceDim, fontFamily = poluustavFamily)
                        }
                        // Shown whenever result is non-null, so it stays visible after the
                        // download has finished.
                        OsmPackDownload.result?.let { Text(it, color = skin.onSurfaceDim, fontFamily = poluustavFamily) }
                        Text("Скачать",
                            color = skin.gold, fontFamily = poluustavFamily,
                            modifier = Modifier.clickable(enabled = !busy) { OsmPackDownload.start(ctx) }.padding(top = 8.dp))
                    }
                    Spacer(Modifier.height(14.dp))
                    SectionLabel("Кеш онлайн-запросов")
                    Spacer(Modifier.height(6.dp))
                    GoldCard {
                        // Uses the same format as mb, but cacheMb is already in megabytes; tapping
                        // re-reads the size and does not clear the cache.
                        Text("%.1f МБ".format(cacheMb).replace('.', ','),
                            color = skin.gold, fontFamily = poluustavFamily,
                            modifier = Modifier.clickable { cacheMb = Osm.cacheSize(ctx) / 1e6 })
                    }
                    Spacer(Modifier.height(10.dp))
                    // Attribution for the OpenStreetMap data under the ODbL licence.
                    Text("Данные © участники OpenStreetMap, лицензия ODbL.",
                        color = skin.onSurfaceDim, fontSize = 11.sp,
                        fontFamily = poluustavFamily)
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
