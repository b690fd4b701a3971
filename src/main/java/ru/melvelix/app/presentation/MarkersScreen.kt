/*
 * Shows the user's saved markers and moves them in and out of files through the Storage Access
 * Framework. The list lives in Compose state loaded from Markers, and it is re-read after every
 * import, delete or move so the screen matches the store. Export launchers ask for a new document,
 * then turn the current list into GPX, KML or KMZ bytes with MarkerIO and write them. The import
 * launcher reads the chosen file's display name and bytes and passes them to MarkerIO.parse. Each
 * outcome is reported in one status line under the buttons.
 */
package ru.melvelix.app.presentation

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.data.MarkerIO
import ru.melvelix.app.data.Markers

/** Импорт/экспорт пользовательских меток (GPX/KML/KMZ). */
@Composable
fun MarkersScreen(onOpenHome: () -> Unit, onBack: () -> Unit) {
    Skinned(oakSkin) {
        val s = LocalSkin.current
        val context = LocalContext.current
        // Loaded once and kept by remember, so store changes are not picked up on their own; every
        // path below that writes to Markers reassigns this.
        var markers by remember { mutableStateOf(Markers.all(context)) }
        // Null hides the status text; each save or import attempt replaces the message.
        var status by remember { mutableStateOf<String?>(null) }

        /** Записать байты в документ, выбранный через SAF. */
        fun writeUri(uri: Uri, bytes: ByteArray): Result<Unit> = runCatching {
            // The use block closes the stream even if write throws. If the resolver returns no
            // stream, the safe call skips the write without throwing, so the status still becomes
            // the saved message. Any exception lands in onFailure below.
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
            status = "Сохранено"
        }.onFailure { status = "Ошибка сохранения" }

        // A null uri means the picker was cancelled and nothing happens. The list serialized is
        // the one held in state when the picker returns, not when the button was pressed.
        val gpxCreator =
            rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/gpx+xml"),
            ) { uri -> if (uri != null) writeUri(uri, MarkerIO.gpx(markers).toByteArray()) }
        // Same flow as GPX but with the KML MIME type; the serialized text is written as bytes.
        val kmlCreator =
            rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/vnd.google-earth.kml+xml"),
            ) { uri -> if (uri != null) writeUri(uri, MarkerIO.kml(markers).toByteArray()) }
        // MarkerIO.kmz already yields bytes, so it is written without a string conversion.
        val kmzCreator =
            rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/vnd.google-earth.kmz"),
            ) { uri -> if (uri != null) writeUri(uri, MarkerIO.kmz(markers)) }

        val importer =
            rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                if (uri != null) {
                    runCatching {
                        // A null cursor, or a cursor with no first row, gives null here, and
                        // orEmpty then turns it into an empty name.
                        val name =
                            context.contentResolver
                                .query(
                                    uri,
                                    arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                                    null,
                                    null,
                                    null,
                                )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                                .orEmpty()
                        // If no input stream is returned, an empty array is passed on instead of
                        // failing here.
                        val bytes =
                            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                                ?: ByteArray(0)
                        // The name is lowercased before parse sees it, so "Route.GPX" arrives as
                        // "route.gpx". The count returned by addAll is what the status reports.
                        val added =
                            Markers.addAll(
                                context,
                                MarkerIO.parse(bytes, name.lowercase()),
                            )
                        // Re-reading from the store shows the merged result rather than only the
                        // parsed list. An exception in the query, read, parse or add skips this
                        // and shows the read-error message.
                        markers = Markers.all(context)
                        status = "Импортировано меток: $added"
                    }.onFailure { status = "Не удалось прочитать файл" }
                }
            }

        ScreenBackdrop {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .navigationBarsPadding()
                        .padding(
                            horizontal = s.metrics.contentPadding.dp,
                            vertical = 14.dp,
                        ),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = "Мои метки",
                    color = s.secondaryLabelColor,
                    fontFamily = ustavFamily,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text =
                        "Добавляйте встречи долгим нажатием на карте. Импортируйте/экспортируйте " +
                            "GPX, KML и KMZ. Нажмите метку — сохранить, постоять или открыть в навигаторе.",
                    color = s.secondaryText,
                    fontFamily = ustavFamily,
                    fontSize = 13.sp,
                )

                // Each of the four buttons has weight 1, so each takes a quarter of the row width.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Mini("Импорт", Modifier.weight(1f)) { importer.launch(arrayOf("*/*")) }
                    // The suggested name is MarkerIO.fileName() plus the extension, and the user
                    // can edit it in the picker.
                    Mini("GPX", Modifier.weight(1f)) { gpxCreator.launch(MarkerIO.fileName() + ".gpx") }
                    Mini("KML", Modifier.weight(1f)) { kmlCreator.launch(MarkerIO.fileName() + ".kml") }
                    Mini("KMZ", Modifier.weight(1f)) { kmzCreator.launch(MarkerIO.fileName() + ".kmz") }
                }
                // Shown only after the first save or import attempt.
                status?.let { Text(it, color = s.secondaryText, fontFamily = ustavFamily, fontSize = 12.sp) }

                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // With an empty list, only this placeholder item is emitted, because items
                    // below adds nothing.
                    if (markers.isEmpty()) item {
                        Text(
                            "Меток пока нет",
                            color = s.secondaryLabelColor,
                            fontFamily = ustavFamily,
                            modifier = Modifier.padding(top = 12.dp),
                        )
                    }
                    // Keying by id ties the remembered expanded flag to the marker, not the row
                    // position, so deleting the first row does not pass its open state to the next
                    // one.
                    items(markers, key = { it.id }) { m ->
                        var expanded by remember { mutableStateOf(false) }
                        OakContentPanel(modifier = Modifier.fillMaxWidth(), horizontalPadding = 12, verticalPadding = 10) {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // A blank or whitespace-only note is shown as "Метка".
                                Text(
                                    text = m.note.ifBlank { "Метка" },
                                    color = s.secondaryLabelColor,
                                    fontFamily = ustavFamily,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                                // m.ts goes through Date, so it is taken as epoch milliseconds.
                                // Locale.ROOT keeps a dot decimal separator on every device, and
                                // "%5.5f" gives five decimals, so 55.75 prints as "55.75000".
                                Text(
                                    "${SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(Date(m.ts))} · ${"%5.5f".format(Locale.ROOT, m.lat).trim()}, ${"%5.5f".format(Locale.ROOT, m.lon).trim()}",
                                    color = s.secondaryText,
                                    fontFamily = ustavFamily,
                                    fontSize = 11.sp,
                                )
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Only toggles this row's local flag; nothing is stored.
                                    OutlinedButton({ expanded = !expanded }, shape = RoundedCornerShape(4.dp)) { Text(if (expanded) "Скрыть" else "Открыть", fontFamily = ustavFamily) }
                                    // The marker is removed from the store, then the list is
                                    // re-read so the row disappears.
                                    TextButton({ Markers.remove(context, m.id); markers = Markers.all(context) }) { Text("Удалить", fontFamily = ustavFamily) }
                                }
                                if (expanded) {
                                    OakContentPanel(modifier = Modifier.fillMaxWidth(), horizontalPadding = 8, verticalPadding = 6) {
                                        // The picker reports the new position, and copy keeps the
                                        // marker's id, note and timestamp while replacing lat and
                                        // lon. The store is updated and the list re-read, so the
                                        // row shows the new coordinates.
                                        MarkerMapPicker(lat = m.lat, lon = m.lon, heightDp = 120) { lat, lon -> Markers.update(context, m.copy(lat = lat, lon = lon)); markers = Markers.all(context) }
                                    }
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Both buttons start the Intent that Navigator builds from
                                        // the marker's stored coordinates.
                                        OutlinedButton({ context.startActivity(Navigator.whereToStand(m.lat, m.lon)) }, shape = RoundedCornerShape(4.dp)) { Text("Постоять", fontFamily = ustavFamily) }
                                        OutlinedButton({ context.startActivity(Navigator.walk(m.lat, m.lon)) }, shape = RoundedCornerShape(4.dp)) { Text("В навигатор", fontFamily = ustavFamily) }
                                    }
                                }
                            }
                        }
                    }
                }

                // Leaves through the caller's home callback; the back button below uses onBack.
                OakPrimaryButton("На карту", Modifier.fillMaxWidth(), onClick = onOpenHome)
                TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Назад", fontFamily = ustavFamily) }
            }
        }
    }
}

/**
 * A compact action button in the skin's gold with backdropBottom text, using small padding so four
 * of them fit in one row.
 */
@Composable
private fun Mini(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val s = LocalSkin.current
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(containerColor = s.gold, contentColor = s.backdropBottom),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
    ) { Text(text, fontSize = 13.sp, fontFamily = ustavFamily) }
}
