/*
 * Lists the maps stored on the device and lets the user open or delete each one.
 * DownloadedMapsScreen loads the list from MapStore and keeps it, together with the id awaiting
 * deletion, in remembered state. DownloadedMapsContent only draws that list and reports taps
 * through callbacks. A tap on a delete icon stores the id, and confirming the dialog deletes
 * through MapStore, then reloads the list.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.SlavicHeader
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.data.DownloadedMap
import ru.melvelix.app.data.MapStore
import ru.melvelix.app.data.Session

/**
 * Everything is drawn inside Skinned(oakSkin), so LocalSkin resolves to that skin for all
 * children.
 */
@Composable
fun DownloadedMapsScreen(onOpenViewer: (Int) -> Unit, onBack: () -> Unit) = Skinned(oakSkin) {
    val skin = LocalSkin.current
    val context = LocalContext.current
    val session = remember { Session.get(context) }
    // Read once; it changes only when the confirm action reloads it after a delete.
    var maps by remember { mutableStateOf(MapStore.downloaded(context)) }
    // Null means no dialog; a non-null value is the map id awaiting confirmation.
    var deleteId by remember { mutableStateOf<Int?>(null) }

    ScreenBackdrop {
        DownloadedMapsContent(skin, onBack, maps, onOpenViewer) { deleteId = it }
    }

    // Copied into a local val so the smart cast to Int holds inside the dialog lambdas, which a
    // delegated var would not allow.
    val pendingDeleteId = deleteId
    if (pendingDeleteId != null) {
        // If the id is no longer in the list this is null and the notice shows empty quotes.
        val name = maps.firstOrNull { it.id == pendingDeleteId }
        // Confirming deletes with the session, re-reads the list so the card disappears, then
        // hides the dialog; cancelling or dismissing only clears the id.
        AlertDialog(
            onDismissRequest = { deleteId = null },
            confirmButton = {
                TextButton(onClick = {
                    MapStore.delete(context, pendingDeleteId, session)
                    maps = MapStore.downloaded(context)
                    deleteId = null
                }) {
                    // The label's content is a RowScope extension, so with() brings it into scope
                    // inside the button's row.
                    with(DeleteButtonLabel(skin)) { Content() }
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteId = null }) {
                    with(CancelButtonLabel(skin)) { Content() }
                }
            },
            title = { DeleteQuestionTitle(skin).Content() },
            text = { DeleteNoticeText(name, skin).Content() },
            containerColor = skin.panel,
        )
    }
}

/** The downloaded maps: one card each (name, size) that opens the map, with its delete control. */
@Composable
private fun DownloadedMapsContent(
    skin: MelvelixSkin,
    onBack: () -> Unit,
    maps: List<DownloadedMap>,
    onOpenViewer: (Int) -> Unit,
    onDelete: (Int) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        SlavicHeader("Скачанные карты")
        Text("‹ Кабинет", Modifier.clickable { onBack() }.padding(horizontal = 16.dp, vertical = 6.dp),
            color = skin.gold, fontFamily = poluustavFamily)
        // The list below is still composed when empty; it just has no items.
        if (maps.isEmpty()) {
            Text("Скачанных карт нет. Их можно скачать из каталога на вкладке «Карты».", Modifier.padding(16.dp),
                color = skin.onSurfaceDim, fontFamily = poluustavFamily)
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by id keeps each card tied to its map when a delete shifts the items.
            items(maps, key = { it.id }) { m ->
                GoldCard(Modifier.clickable { onOpenViewer(m.id) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(m.name, color = skin.onSurface, fontSize = 16.sp, fontFamily = ustavFamily)
                            Text("${m.sizeMb} МБ", color = skin.onSurfaceDim, fontSize = 12.sp, fontFamily = poluustavFamily)
                        }
                        // The icon's own clickable takes the tap, so it asks for deletion instead
                        // of opening the map.
                        Icon(Icons.Filled.Delete, "удалить", Modifier.clickable { onDelete(m.id) }.padding(8.dp), tint = skin.accent)
                    }
                }
            }
        }
    }
}
