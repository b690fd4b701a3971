/*
 * Shows a searchable list of catalog packs and lets the user download any listed pack into the
 * local signature library. The local reload() binds Catalog to the context, fetches the list for
 * the current query and stores the result in items, while the loading, error and items states
 * decide which body is shown. Tapping a row adds its id to busyIds, downloads the pack, merges it
 * through SignatureStore, posts a notice and then removes the id. The header count reads
 * SignatureStore.items as state, so it follows whatever the store emits after a merge.
 */
package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.melvelix.app.apexdsp.SignatureStore
import ru.melvelix.app.apexdsp.cloud.Catalog
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import androidx.compose.runtime.rememberCoroutineScope

/**
 * The whole body runs inside Skinned(apexSkin), so every LocalSkin.current read below, including
 * those in Info and CatalogRow, gets that skin.
 */
@Composable
fun ApexCatalogScreen(onBack: () -> Unit) = Skinned(apexSkin) {
    val skin = LocalSkin.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<Catalog.Item>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // busyIds is replaced with a new set on every change rather than mutated, which is what lets
    // the state notice the change and recompose; several downloads can run at once, each tracked
    // by its own id.
    var busyIds by remember { mutableStateOf(setOf<String>()) }
    var notice by remember { mutableStateOf<String?>(null) }

    // The count in the header is the size of this collected list, so it updates only when the
    // store emits a new value.
    val signatures by SignatureStore.items.collectAsState()

    // Each call launches a new coroutine on the screen scope and reads query when the request is
    // made; bind must come before list.
    fun reload() {
        scope.launch {
            // Clearing error first makes the loading text replace any earlier failure message
            // while the request runs.
            loading = true; error = null
            try {
                // On an exception, items is emptied so old results never sit beside an error, and
                // the finally block resets loading on success and failure alike.
                Catalog.bind(context)
                items = Catalog.list(query).items
            } catch (e: Exception) { error = e.message ?: "Каталог недоступен"; items = emptyList() }
            finally { loading = false }
        }
    }
    // Keying on Unit runs the first load once, on first composition, with the initial empty query.
    LaunchedEffect(Unit) { reload() }

    ScreenBackdrop { Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹ НАЗАД", color = skin.onSurface, fontFamily = ustavFamily, fontSize = 12.sp, modifier = Modifier.clickable { onBack() }.padding(6.dp))
            Spacer(Modifier.width(8.dp))
            Text("КАТАЛОГ СИГНАТУР", color = skin.onSurface, fontFamily = ustavFamily, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier =
                Modifier.weight(1f))
            Text("${signatures.size}", color = skin.onSurfaceDim, fontFamily = poluustavFamily, fontSize = 11.sp)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Typing only updates query; no request is sent until НАЙТИ is tapped.
            OutlinedTextField(
                value = query,
                onValueChange = { q -> query = q },
                singleLine = true,
                placeholder = { Text("Поиск", fontFamily = poluustavFamily) },
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            // Disabled while loading, so a search cannot be started while a load is still running.
            Text("НАЙТИ", color = skin.onSurface, fontFamily = ustavFamily, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(enabled = !loading) { reload() }.padding(8.dp))
        }
        // Holds the outcome of the most recent download, either the saved title or the error
        // message; starting another download clears it.
        notice?.let { n ->
            Text(n, color = skin.onSurfaceDim, fontFamily = poluustavFamily, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        // Copying the delegated state into a local val lets the when branch below smart-cast it to
        // a non-null String.
        val err = error
        // Branch order matters: loading wins over error, and error wins over empty. For example, a
        // failed load leaves loading false, error set and items empty, so the error text is shown
        // rather than "Пусто".
        when {
            loading -> Info("Загрузка…")
            err != null -> Info(err)
            items.isEmpty() -> Info("Пусто")
            else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                items.forEach { item ->
                    CatalogRow(item, busy = item.id in busyIds) {
                        // The id is added before launching, so the row shows "…" and its button is
                        // disabled at once; this blocks a second tap on the same pack.
                        busyIds = busyIds + item.id; notice = null
                        // The finally block removes the id whether the download or merge succeeded
                        // or threw, which makes the row clickable again.
                        scope.launch {
                            try {
                                // The pack's records join the library as a CLOUD collection.
                                SignatureStore.merge(context, Catalog.download(item))
                                notice = "Сохранено: ${item.title}"
                            } catch (e: Exception) { notice = e.message ?: "Каталог недоступен" }
                            finally { busyIds = busyIds - item.id }
                        }
                    }
                }
            }
        }
    } }
}

// Centered status line that takes the remaining height of the column.
@Composable
private fun ColumnScope.Info(text: String) {
    val skin = LocalSkin.current
    Column(
        Modifier.weight(1f).fillMaxWidth().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text, color = skin.onSurfaceDim, fontSize = 13.sp, fontFamily = poluustavFamily, textAlign = TextAlign.Center)
    }
}

/**
 * Draws one pack as a rounded panel with its text on the left and an action button on the right;
 * onTake is called only while busy is false.
 */
@Composable
private fun CatalogRow(item: Catalog.Item, busy: Boolean, onTake: () -> Unit) {
    val skin = LocalSkin.current
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clip(RoundedCornerShape(10.dp)).background(skin.panel)
            .border(1.dp, skin.panelBorder, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(item.title, color = skin.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = ustavFamily, maxLines = 1)
            Text(
                buildString {
                    // The subtitle starts with the count and appends each non-blank field after a
                    // " · " separator. For example, a count of 12 with a blank author and a
                    // non-blank mdModel M gives "12 сигнатур · M".
                    append(item.count)
                    append(" сигнатур")
                    if (item.mdModel.isNotBlank()) { append(" · "); append(item.mdModel) }
                    if (item.author.isNotBlank()) { append(" · "); append(item.author) }
                },
                color = skin.onSurfaceDim, fontSize = 11.sp, fontFamily = poluustavFamily, maxLines = 1
            )
            // The description line is skipped when blank and cut to two lines otherwise.
            if (item.description.isNotBlank()) {
                Text(item.description, color = skin.onSurfaceDim.copy(alpha = 0.75f), fontSize = 11.sp, fontFamily = poluustavFamily, maxLines = 2)
            }
        }
        Spacer(Modifier.width(10.dp))
        // While busy, the button shows "…", switches to the dim and border colors, and stops
        // responding to clicks.
        Text(
            if (busy) "…" else "ЗАБРАТЬ",
            color = if (busy) skin.onSurfaceDim else skin.backdropBottom,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = ustavFamily,
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .background(if (busy) skin.panelBorder else lock)
                .clickable(enabled = !busy) { onTake() }
                .padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }
}
