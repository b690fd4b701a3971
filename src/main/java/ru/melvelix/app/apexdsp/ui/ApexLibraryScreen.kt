/*
 * Shows all stored signatures as a scrollable list grouped by collection, with header actions to
 * open the catalog, import, export, add and go back. The screen reads SignatureStore.items as
 * Compose state, so every store change made by a row or header callback recomposes the list
 * without any local bookkeeping. Store writes, import, export and sharing each run as coroutines
 * in the composition's scope. Sharing failures, and whatever import and export report through
 * their callback, show up in one shared message line under the header. CollectionHeader and
 * SignatureRow report taps upward, and SignatureRow keeps only its delete-confirmation flag
 * locally.
 */
package ru.melvelix.app.apexdsp.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import ru.melvelix.app.apexdsp.Signature
import ru.melvelix.app.apexdsp.SignatureStore
import ru.melvelix.app.apexdsp.apx.ApxFile
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

/**
 * Библиотека сигнатур, сгруппированная по коллекциям.
 *
 * Корзина удаляет в два тапа: первый тап переводит иконку в красное
 * подтверждение «Точно удалить», второй — удаляет сигнатуру.
 */
@Composable
fun ApexLibraryScreen(onBack: () -> Unit, onOpenCatalog: () -> Unit, onOpenTraining: () -> Unit) {
    Skinned(apexSkin) {
        val skin = localSkin.current
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // collectAsState with no initial value mirrors the store's StateFlow, so each newly
        // emitted list recomposes the whole screen.
        val sigs by SignatureStore.items.collectAsState()
        // One status line is shared by sharing failures and the import and export callbacks; null
        // hides it, and each new report replaces the previous text.
        var message by remember { mutableStateOf<String?>(null) }

        // Экспортирует сигнатуры в кэш и открывает системный диалог «Поделиться».
        fun share(items: List<Signature>, title: String) = scope.launch {
            runCatching {
                val file = SignatureStore.exportToCache(ctx, items, title)
                // The authority must match a FileProvider registered for this app with a path
                // covering the exported file, otherwise getUriForFile throws and the error goes to
                // message.
                val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "application/octet-stream"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, title)
                    // Grants the app picked in the chooser temporary read access to the content
                    // URI; without it the receiver could not open the file.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                ctx.startActivity(Intent.createChooser(send, "Поделиться сигнатурой"))
            }.onFailure { message = it.message ?: "Не вышло поделиться" }
        }

        // Keyed on Unit, so the load is requested once when the screen enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) { SignatureStore.ensureLoaded(ctx) }
        // OpenDocument yields null when the user backs out of the picker, and that case is
        // ignored.
        val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u ->
            if (u != null) scope.launch { importSignatures(ctx, u, { message = it }) }
        }

        // Exports the whole sigs list, enabled and disabled alike; a null URI from a cancelled
        // dialog is skipped.
        val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { u ->
            if (u != null) scope.launch { exportSignatures(ctx, u, sigs, { message = it }) }
        }

        ScreenBackdrop {
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count is the total number of stored signatures, not just the enabled ones.
                Text("СИГНАТУРЫ · ${sigs.size}",
                    modifier = Modifier.weight(1f), color = skin.gold, fontSize = 18.sp,
                    fontFamily = ustavFamily, letterSpacing = 3.sp)
                Text("каталог",
                    Modifier.clickable { onOpenCatalog() }.padding(6.dp), color = skin.gold,
                    fontSize = 13.sp, fontFamily = poluustavFamily)
                Spacer(Modifier.width(10.dp))
                Text("импорт", Modifier.clickable {
                    // Any MIME type is accepted, so the chooser does not filter out .apx files.
                    // Whether the file is valid is left to importSignatures.
                    importLauncher.launch(arrayOf("*/*"))
                }.padding(6.dp), color = skin.gold, fontSize = 13.sp, fontFamily = poluustavFamily)
                Spacer(Modifier.width(10.dp))
                Text("экспорт", Modifier.clickable {
                    // The suggested document name comes from ApxFile.fileName; the user can still
                    // rename it in the system dialog.
                    exportLauncher.launch(ApxFile.fileName("сигнатуры"))
                }.padding(6.dp), color = skin.gold, fontSize = 13.sp, fontFamily = poluustavFamily)
                Spacer(Modifier.width(10.dp))
                // «добавить» opens the training screen, where signatures are recorded.
                Text("добавить", Modifier.clickable(onClick = onOpenTraining).padding(6.dp),
                    color = skin.gold, fontSize = 13.sp, fontFamily = poluustavFamily)
                Spacer(Modifier.width(10.dp))
                Text("назад", Modifier.clickable(onClick = onBack).padding(6.dp),
                    color = skin.gold, fontSize = 13.sp, fontFamily = poluustavFamily)
            }
            // Rendered only while message is non-null.
            message?.let { Text(it, color = skin.gold, fontSize = 12.sp, fontFamily = poluustavFamily,
                modifier = Modifier.padding(top = 6.dp)) }
            Spacer(Modifier.height(12.dp))
            // An empty store shows a placeholder instead of the list, so the bottom back button is
            // not shown either.
            if (sigs.isEmpty()) {
                Text("Сигнатур пока нет",
                    color = skin.onSurfaceDim, fontFamily = poluustavFamily)
            } else {
                LazyColumn {
                    // Сгруппировано по коллекции.
                    val groups = sigs.groupBy { it.meta.collection }.toList()
                        .sortedByDescending { (_, xs) -> xs.maxOf { it.meta.createdAt ?: 0L } }
                    // Inside each collection the store's order is kept, and collections are
                    // ordered by their newest createdAt, with a null timestamp counted as 0.
                    // Example: a collection whose latest signature has createdAt 200 comes before
                    // one whose latest is 100, and a collection with no timestamps sorts after any
                    // with a positive one. maxOf cannot fail, since groupBy never yields an empty
                    // group.
                    groups.forEach { (coll, list) ->
                        val title = coll?.removePrefix("md680_") ?: "прочее"
                        // The header title drops the "md680_" prefix, so "md680_coins" shows as
                        // "coins"; signatures with no collection share the null group, titled
                        // "прочее".
                        item {
                            CollectionHeader(title, list) { on ->
                                scope.launch {
                                    // list.first() is valid because every group is non-empty, and
                                    // its collection equals coll, including null for the "прочее"
                                    // group.
                                    SignatureStore.setCollectionEnabled(
                                        ctx, list.first().meta.collection, on)
                                }
                            }
                        }
                        // Keying by uid keeps each row's remembered state, such as the armed
                        // delete flag, with its own signature when rows are removed or reordered;
                        // LazyColumn requires these keys to be unique across the whole list and
                        // throws on duplicates.
                        items(list, key = { it.meta.uid }) { s ->
                            SignatureRow(
                                signature = s,
                                onToggle = { checked ->
                                    scope.launch { SignatureStore.setEnabled(ctx, s.meta.uid, checked) }
                                },
                                onShare = {
                                    share(listOf(s), "apex_${s.meta.targetName}")
                                },
                                onDelete = {
                                    scope.launch { SignatureStore.remove(ctx, s.meta.uid) }
                                },
                            )
                        }
                    }
                    // This back button sits after every group, so it is reached only by scrolling
                    // to the end; it does the same as the header's «назад».
                    item {
                        Text(
                            "Назад",
                            Modifier
                                .fillMaxWidth()
                                .clickable { onBack() }
                                .padding(vertical = 16.dp),
                            color = skin.gold,
                            fontSize = 14.sp,
                            fontFamily = poluustavFamily,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
        }
    }
}

@Composable
private fun CollectionHeader(title: String, items: List<Signature>, toggle: (Boolean) -> Unit) {
    val skin = localSkin.current
    // anyOn drives both the label and the action: if any signature in the collection is enabled, a
    // tap disables them all, otherwise it enables them all. Example: with 2 of 5 enabled the
    // header shows "2/5" and "выключить все", and a tap calls toggle(false).
    val anyOn = items.any { it.meta.enabled }
    Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(title.uppercase(), modifier = Modifier.weight(1f), color = skin.gold,
            fontSize = 11.sp, fontFamily = ustavFamily, letterSpacing = 2.sp)
        Text("${items.count { it.meta.enabled }}/${items.size}", color = skin.onSurfaceDim,
            fontSize = 11.sp, fontFamily = poluustavFamily)
        Spacer(Modifier.width(8.dp))
        Text(if (anyOn) "выключить все" else "включить все",
            modifier = Modifier.clickable { toggle(!anyOn) }, color = skin.gold,
            fontSize = 11.sp, fontFamily = poluustavFamily)
    }
}

@Composable
private fun SignatureRow(
    signature: Signature,
    onToggle: (Boolean) -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    val skin = localSkin.current
    val meta = signature.meta
    // The flag is remembered per row across recompositions; the first tap on the bin only sets it,
    // switching the icon to the alarm tint and the "Точно удалить" description, and a second tap
    // calls onDelete.
    var deleteArmed by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clip(RoundedCornerShape(10.dp)).background(skin.panel)
            .border(1.dp, skin.panelBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot's color comes from colorOf for the signature's class.
        Box(Modifier.size(10.dp).clip(CircleShape).background(colorOf(meta.cls)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(meta.targetName, color = skin.onSurface, fontSize = 14.sp,
                fontWeight = FontWeight.Medium, fontFamily = ustavFamily, maxLines = 1)
            // Optional parts are appended only when present: a blank model or coil type and a
            // depth of 0 or less are skipped. Example: model "X", empty coil type and depth 15
            // give "<class title> · X · 15 см".
            val line = buildString {
                append(meta.cls.title)
                if (meta.mdModel.isNotBlank()) append(" · ${meta.mdModel}")
                if (meta.coilType.isNotBlank()) append(" · ${meta.coilType}")
                if (meta.depthCm > 0) append(" · ${meta.depthCm} см")
            }
            Text(line, color = skin.onSurfaceDim, fontSize = 11.sp,
                fontFamily = poluustavFamily, maxLines = 1)
            // toInt truncates the peak frequency, so 812.9 Hz shows as 812; a negative shapeIndex
            // leaves the shape part out.
            Text(
                "${meta.frames} кадров · ${meta.durationMs} мс · тон ${meta.peakHz.toInt()} Гц" +
                    if (meta.shapeIndex >= 0) " · форма ${meta.shapeIndex}" else "",
                color = skin.onSurfaceDim.copy(alpha = 0.7f), fontSize = 10.sp,
                fontFamily = poluustavFamily,
            )
        }
        // Поделиться и удалить (с подтверждением).
        Icon(Icons.Filled.Share, "Поделиться", modifier = Modifier.size(18.dp)
            .clickable { onShare() }, tint = skin.gold)
        Spacer(Modifier.width(12.dp))
        Icon(Icons.Filled.Delete,
            if (deleteArmed) "Точно удалить" else "Удалить",
            modifier = Modifier.size(18.dp).clickable {
                if (deleteArmed) {
                    onDelete()
                } else {
                    deleteArmed = true
                }
            }, tint = if (deleteArmed) alarm else skin.onSurfaceDim)
        Spacer(Modifier.width(6.dp))
        // The switch shows meta.enabled straight from the store, so it moves only after onToggle's
        // store write comes back as a new list through SignatureStore.items.
        Switch(
            checked = meta.enabled, onCheckedChange = onToggle,
            modifier = Modifier.scale(0.8f),
            colors = SwitchDefaults.colors(
                checkedThumbColor = panelDeep,
                checkedTrackColor = lock,
                uncheckedThumbColor = skin.onSurfaceDim,
                uncheckedTrackColor = skin.panelBorder,
            ),
        )
    }
}
