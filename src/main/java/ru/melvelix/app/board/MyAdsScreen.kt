/*
 * Lists the signed-in user's own board ads, loaded once through BoardApi.my, whose reply also says
 * whether posting is barred. Three pieces of state drive the screen: the list (null until loaded),
 * the ban flag and an error text. On each recomposition the add button, the ban notice, the cards
 * and a single status notice are all derived from them.
 */
package ru.melvelix.app.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.TopStrip
import ru.melvelix.app.core.ui.theme.localSkin

/** Мои объявления: все свои со статусом; при запрете размещения — пометка и без подачи. */
@Composable
fun MyAdsScreen(onBack: () -> Unit, onOpenAd: (Int) -> Unit, onCreateAd: () -> Unit) {
    val ctx = LocalContext.current
    // Null means not loaded yet, while an empty list means loaded with no ads; the two get
    // different notices below.
    var ads by remember { mutableStateOf<List<BoardAd>?>(null) }
    var banned by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the request runs once when the screen enters composition. Any exception,
    // not only a ChatError-like one, becomes the error text and leaves the list null.
    LaunchedEffect(Unit) {
        try { BoardApi.my(ctx).let { (list, b) -> ads = list; banned = b } } catch (e: Exception) { error = boardErrorText(e) }
    }
    ScreenBackdrop {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { TopStrip("Мои объявления", onBack) }
                // While banned, the create button is left out of this bar.
                if (!banned) IconButton(onClick = onCreateAd) { Icon(Icons.Filled.Add, "Подать объявление", tint = localSkin.current.gold) }
            }
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A banned user still sees their existing ads under this notice, and if they have
                // none the empty notice follows it.
                if (banned) item { Notice("Размещение объявлений для вас закрыто") }
                val list = ads
                if (list != null) items(list, key = { it.id }) { ad ->
                    AdCard(ad = ad, mine = true, onClick = remember(onOpenAd, ad) { BoardAdOpenAction(onOpenAd, ad) })
                }
                // The error wins over every other notice. Otherwise a null list reads as loading
                // and an empty one as no ads, so a loaded non-empty list shows no notice.
                val notice = error ?: when {
                    list == null -> "Загрузка…"
                    list.isEmpty() -> "У вас пока нет объявлений"
                    else -> null
                }
                if (notice != null) item { Notice(notice) }
            }
        }
    }
}
