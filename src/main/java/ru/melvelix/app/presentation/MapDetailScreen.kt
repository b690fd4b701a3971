/*
 * Shows one map's details with buttons to view its points of interest and to download it. The map
 * comes from Selection or, failing that, from the Api catalogue. Download state lives in
 * remembered Compose state: downloaded, progress and toast. A click launches a coroutine in the
 * screen's scope. It calls MapStore.download with a progress callback, then
 * MapStore.markDownloaded on success, and resets progress to -1 whether it succeeds or fails.
 * GoldAction draws the gold full-width buttons for the other actions.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.OakSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.MapStore
import ru.melvelix.app.data.Session

/**
 * Экран выбранной карты: подробности и действия с картой.
 */
@Composable
fun MapDetailScreen(mapId: Int, onOpenViewer: (Int) -> Unit, onBack: () -> Unit) {
    // Skinned(OakSkin) supplies the skin that LocalSkin.current reads here and inside GoldAction.
    Skinned(OakSkin) {
        val skin = LocalSkin.current
        val ctx = LocalContext.current
        // The session is created once and passed to MapStore for both the downloaded check and the
        // download itself.
        val session = remember { Session.get(ctx) }
        val scope = rememberCoroutineScope()
        // The catalogue's cards set Selection.map before they open the page; a map opened elsewhere
        // (a chat message) is looked up in the catalogue by its id. Null until then, or when that
        // fails: the name shows "—", the size shows 0 МБ, and the description is hidden.
        var item by remember(mapId) { mutableStateOf(Selection.map?.takeIf { it.id == mapId }) }
        LaunchedEffect(mapId) {
            // This runs again only when mapId changes. If the catalogue request throws or lists no
            // map with this id, item stays null.
            if (item == null) item = runCatching { Api.maps().maps.firstOrNull { it.id == mapId } }.getOrNull()
        }
        // This is read on first composition and is not keyed on mapId, so only a successful
        // download below updates it.
        var downloaded by remember { mutableStateOf(MapStore.isDownloaded(ctx, session, mapId)) }
        var progress by remember { mutableStateOf(-1f) }   // -1 вне загрузки, 0..1 идёт
        var toast by remember { mutableStateOf<String?>(null) }

        ScreenBackdrop {
            Column(Modifier.padding(horizontal = 22.dp)) {
                TextButton(onClick = onBack) {
                    Text("←", color = skin.onSurface, fontSize = 20.sp)
                }
                Spacer(Modifier.height(8.dp))
                GoldCard {
                    Text(item?.name ?: "—", color = skin.onSurface, fontSize = 18.sp, fontFamily = ustavFamily)
                    // The size is shown as a whole number: 12.7 becomes 12 МБ, because toInt drops
                    // the fraction.
                    Text(
                        "${(item?.size_mb ?: 0.0).toInt()} МБ · бесплатно",
                        modifier = Modifier.padding(top = 4.dp),
                        color = skin.onSurfaceDim, fontSize = 13.sp, fontFamily = poluustavFamily
                    )
                    val desc = item?.description
                    if (!desc.isNullOrBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(desc, color = skin.onSurface, fontSize = 15.sp, fontFamily = poluustavFamily)
                    }
                }

                Spacer(Modifier.height(24.dp))
                GoldAction("Объекты (POI)") { onOpenViewer(mapId) }
                Spacer(Modifier.height(12.dp))
                GoldAction("Читать документ") {}

                Spacer(Modifier.height(12.dp))
                // While a download runs (progress 0 or more), a spinner replaces the button, so it
                // cannot be pressed again until progress returns to -1.
                if (progress >= 0f) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = skin.gold, strokeWidth = 3.dp)
                    }
                } else {
                    // The click sets progress to 0 first so the spinner appears at once, and
                    // clears any earlier message.
                    Button(
                        onClick = {
                            progress = 0f; toast = null
                            scope.launch {
                                // The callback stores got divided by total, so got 5 of total 20
                                // gives 0.25, and a total of 0 or less gives 0. The spinner has no
                                // progress argument, so the fraction is kept but not drawn. On
                                // success the store records the name and whole size, which fall
                                // back to "—" and 0 if item is still null.
                                runCatching { MapStore.download(ctx, session, mapId) { got, total -> progress = if (total > 0) got.toFloat() / total else 0f } }
                                    .onSuccess { MapStore.markDownloaded(ctx, mapId, item?.name ?: "—", (item?.size_mb ?: 0.0).toInt()); downloaded = true; toast = "Загружено" }
                                    .onFailure { toast = "Не удалось: ${it.message}" }
                                // This runs after either outcome and brings the button back.
                                progress = -1f
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(2.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = skin.onSurfaceDim, contentColor = skin.backdropBottom),
                    ) {
                        // Only the label changes; the button stays clickable after a download.
                        Text(if (downloaded) "Скачано ✓" else "Скачать карту", fontSize = 16.sp,
                            fontWeight = FontWeight.Bold, fontFamily = ustavFamily)
                    }
                }
                // The message stays until the next click clears it.
                toast?.let {
                    Text(it, color = skin.onSurfaceDim, fontSize = 12.sp, fontFamily = poluustavFamily,
                        modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    }
}

/**
 * This is a gold full-width button whose colours come from LocalSkin, like the rest of the screen.
 */
@Composable
private fun GoldAction(text: String, onClick: () -> Unit) {
    val skin = LocalSkin.current
    Button(
        onClick = onClick, modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = skin.gold, contentColor = skin.backdropBottom),
    ) { Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = ustavFamily) }
}
