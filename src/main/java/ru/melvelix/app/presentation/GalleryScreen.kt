/*
 * Lists the markers from Markers.all that have a photo as cards showing a thumbnail, the note and
 * the coordinates. Each card opens a full-screen viewer or starts a photo deletion. Three
 * remembered values drive the screen: the marker list, the photo being viewed and the id waiting
 * for deletion. A card click sets one of the last two, and the matching dialog appears on the next
 * recomposition. Confirming a deletion replaces the list with what Markers.attachPhoto returns, so
 * the photo filter runs again on that result.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil.compose.AsyncImage

import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.SlavicHeader
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.data.Markers

/**
 * Галерея: фотографии, приложенные к меткам.
 * Тап на фото — просмотр. Удаление снимка по подтверждению.
 */
@Composable
fun GalleryScreen(onOpenHome: () -> Unit, onBack: () -> Unit) {
    Skinned(oakSkin) {
        val skin = LocalSkin.current
        val ctx = LocalContext.current
        // The list is read once, when this screen enters composition. After that, only the confirm
        // button below replaces it.
        val markers = remember { mutableStateOf(Markers.all(ctx)) }
        // Holds the photo value given to the viewer. Null means the viewer is closed.
        val full = remember { mutableStateOf<String?>(null) }
        // Id of the marker whose photo is waiting for confirmation. Null keeps the confirmation
        // dialog hidden.
        val confirmDel = remember { mutableStateOf<Long?>(null) }

        // Runs again on every recomposition from markers.value. Null, empty and whitespace-only
        // photo values are left out, so a photo of " " never gets a card.
        val withPhoto = markers.value.filter { !it.photo.isNullOrBlank() }

        ScreenBackdrop {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                SlavicHeader("Моя галерея")

                Column(Modifier.padding(16.dp)) {
                    Text(
                        "‹ Кабинет",
                        color = skin.gold, fontFamily = poluustavFamily,
                        modifier = Modifier.clickable { onBack() }.padding(bottom = 10.dp),
                    )

                    // Also shown after the last remaining photo has been deleted, because
                    // withPhoto is computed again from the new list.
                    if (withPhoto.isEmpty()) {
                        Text(
                            "Снимков нет. Сделайте фото при постановке метки на карте.",
                            color = skin.onSurfaceDim, fontSize = 14.sp,
                            fontFamily = poluustavFamily,
                        )
                    } else {
                        for (m in withPhoto) {
                            GoldCard {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The 12dp end padding sits inside the 96dp size, so the
                                    // thumbnail area is about 84dp wide. The whole box, padding
                                    // included, is clickable.
                                    Box(
                                        Modifier.size(96.dp)
                                            .padding(end = 12.dp)
                                            .clickable { full.value = m.photo },
                                    ) {
                                        AsyncImage(
                                            model = m.photo,
                                            contentDescription = null,
                                        )
                                    }
                                    Column(Modifier.fillMaxWidth()) {
                                        // A blank or whitespace-only note falls back to the
                                        // generic label.
                                        Text(m.note.ifBlank { "Метка" }, color = skin.gold)
                                        // Both coordinates are shown with five decimal places, so
                                        // a latitude of 55.7558 is shown as 55.75580.
                                        Text(
                                            "${"%.5f".format(m.lat)}, ${"%.5f".format(m.lon)}",
                                            color = skin.onSurfaceDim, fontSize = 11.sp,
                                            fontFamily = FontFamily.Default,
                                            modifier = Modifier.padding(top = 2.dp),
                                        )
                                        Row(Modifier.padding(top = 10.dp)) {
                                            Text(
                                                "Удалить",
                                                color = skin.accent, fontSize = 13.sp,
                                                fontWeight = FontWeight.Bold,
                                                modifier = Modifier.clickable {
                                                    // This only records which marker is meant. Nothing
                                                    // is changed until the dialog below is confirmed.
                                                    confirmDel.value = m.id
                                                },
                                            )
                                        }
                                    }
                                }
                            }
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }

        // Просмотр полного фото (тап по превью)
        val url = full.value
        // The viewer stays open for as long as full holds a value. Both ways of closing it just
        // set full back to null.
        if (url != null) {
            // With usePlatformDefaultWidth set to false, the dialog is not held to the platform's
            // default dialog width, so the box inside can fill the screen.
            Dialog(onDismissRequest = { full.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                // A tap anywhere on the full-size box closes the viewer, the image as well as the
                // empty space around it.
                Box(
                    Modifier.fillMaxSize()
                        .clickable { full.value = null },
                    contentAlignment = Alignment.Center,
                ) {
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                    )
                }
            }
        }

        // Reading the value into df gives the button lambdas a fixed, non-null Long. A later
        // change to confirmDel then cannot alter the id they pass.
        val df = confirmDel.value
        if (df != null) {
            // On confirm, the marker list is first replaced with the result of attachPhoto for df
            // with a null photo. The id is cleared only after that. The text tells the user that
            // only the photo goes and the marker stays.
            AlertDialog(
                onDismissRequest = { confirmDel.value = null },
                title = { Text("Удалить фото?", fontFamily = ustavFamily, color = skin.gold) },
                text = { Text("Метка останется, удалится только снимок.", fontFamily = poluustavFamily, color = skin.onSurface, fontSize = 14.sp) },
                confirmButton = {
                    TextButton(onClick = {
                        markers.value = Markers.attachPhoto(ctx, df, null)
                        confirmDel.value = null
                    }) { Text("Удалить", color = skin.accent, fontFamily = ustavFamily) }
                },
                dismissButton = {
                    TextButton(onClick = { confirmDel.value = null }) {
                        // Cancel and dismiss only clear the pending id. The marker list is not
                        // touched.
                        Text("Отмена", color = skin.onSurfaceDim, fontFamily = poluustavFamily)
                    }
                },
                containerColor = skin.panel,
            )
        }
    }
}
