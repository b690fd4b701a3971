/*
 * Lists useful resources fetched from the server inside the oak skin, and opens a resource's link
 * in another app when its card is tapped. One launched effect fetches and parses the list and
 * stores either the items or the error text. The body then picks one of four states in order:
 * error, loading while the list is still null, empty, or the scrolling card list. A text link at
 * the top calls onBack.
 */
package ru.melvelix.app.presentation

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.SlavicHeader
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.ResourceItem

/** «Полезные ресурсы»: список с сервера ([Api.resourcesRaw]); нажатие на карточку открывает её ссылку. */
@Composable
fun ResourcesScreen(onBack: () -> Unit) {
    Skinned(oakSkin) {
        val skin = LocalSkin.current
        val ctx = LocalContext.current
        // null means not loaded yet, which is distinct from an empty list.
        var items by remember { mutableStateOf<List<ResourceItem>?>(null) }
        var error by remember { mutableStateOf<String?>(null) }
        // Keyed on Unit, so it runs once while the screen stays composed; leaving and returning
        // fetches again. Any exception, including a parse failure, ends up in error, and
        // toString() stands in when the message is null.
        LaunchedEffect(Unit) {
            try { items = Api.parseResources(Api.resourcesRaw()).items } catch (e: Exception) { error = e.message ?: e.toString() }
        }
        ScreenBackdrop {
            Column(Modifier.fillMaxSize()) {
                SlavicHeader("Полезные ресурсы")
                Text("‹ Кабинет", color = skin.gold, fontFamily = poluustavFamily,
                    modifier = Modifier.padding(horizontal = 16.dp).clickable { onBack() }.padding(bottom = 8.dp))
                // Copied to a local val so the when below can smart-cast the delegated state to
                // non-null.
                val list = items
                // Error is tested first, so a failed fetch shows its text instead of a spinner
                // that never stops.
                when {
                    error != null -> Text("Ошибка загрузки ресурсов", color = skin.wheat, fontSize = 14.sp,
                        fontFamily = ustavFamily, modifier = Modifier.padding(16.dp))
                    list == null -> CircularProgressIndicator(color = skin.gold, modifier = Modifier.padding(16.dp))
                    list.isEmpty() -> Text("Ресурсов пока нет.", color = skin.onSurfaceDim,
                        fontFamily = poluustavFamily, modifier = Modifier.padding(16.dp))
                    else -> LazyColumn(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        contentPadding = PaddingValues(16.dp),
                    ) {
                        items(list) { r ->
                            GoldCard(Modifier.clickable(enabled = r.url.isNotBlank()) {
                                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.url))) }
                            }) {
                                Text(r.title, color = skin.gold, fontSize = 17.sp, fontFamily = ustavFamily)
                                // Blank parts are dropped before joining. A category "Maps" with
                                // an empty updated_at gives just "Maps" with no dangling " · ",
                                // and if both are blank the line is empty.
                                Text(listOf(r.category, r.updated_at).filter { it.isNotBlank() }.joinToString(" · "),
                                    color = skin.onSurfaceDim, fontSize = 11.sp, fontFamily = poluustavFamily)
                                // Summary and URL lines are omitted when blank rather than leaving
                                // empty gaps in the card.
                                if (r.summary.isNotBlank()) Text(r.summary, color = skin.onSurface, fontSize = 14.sp,
                                    fontFamily = poluustavFamily, modifier = Modifier.padding(top = 6.dp))
                                if (r.url.isNotBlank()) Text(r.url, color = skin.gold, fontSize = 12.sp,
                                    fontFamily = poluustavFamily, modifier = Modifier.padding(top = 4.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
