package ru.melvelix.app.presentation

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.data.MapStore
import ru.melvelix.app.data.Session

@Composable
fun DownloadedMapsScreen(onOpenViewer: (Int) -> Unit, onBack: () -> Unit) = Skinned(oakSkin) {
    val skin = LocalSkin.current
    val context = LocalContext.current
    val session = remember { Session.get(context) }
    // Read once, then re-read only after a confirmed delete, so the list reflects the deletion.
    var maps by remember { mutableStateOf(MapStore.downloaded(context)) }
    var deleteId by remember { mutableStateOf<Int?>(null) }

    ScreenBackdrop {
        DownloadedMapsContent(skin, onBack, maps, onOpenViewer) { deleteId = it }
    }

    // Copied to a local val so the smart cast to Int holds inside the dialog lambdas; the
    // delegated deleteId cannot be smart-cast.
    val pendingDeleteId = deleteId
    if (pendingDeleteId != null) {
        // Null if the id is no longer listed; the notice then shows an empty name.
        val name = maps.firstOrNull { it.id == pendingDeleteId }
        AlertDialog(
            onDismissRequest = { deleteId = null },
            confirmButton = {
                TextButton(onClick = {
                    MapStore.delete(context, pendingDeleteId, session)
                    maps = MapStore.downloaded(context)
                    deleteId = null
                }) {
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
