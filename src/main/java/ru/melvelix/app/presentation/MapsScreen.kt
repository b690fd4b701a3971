/*
 * Builds the maps screen, which has three modes: a search over the remote catalogue plus the
 * user's own imported maps, a list of catalogue sections with the user's maps and an import
 * button, and the map list of one section. MapsScreen holds the query, the selected section, the
 * list of own maps and the pending deletion. It switches between the modes and reloads own maps
 * from UserMaps after an import or a deletion. SearchResults and CategoryMaps each load a list
 * through Api.maps and sort it with sortedFor. The sort choice lives in SharedPreferences through
 * rememberMapSort, so both lists open with the last saved sort and direction.
 */
package ru.melvelix.app.presentation

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.MapItem
import ru.melvelix.app.data.MapStore
import ru.melvelix.app.data.UserMap
import ru.melvelix.app.data.UserMaps
import ru.melvelix.app.mapimport.MapImport
import java.text.Collator
import java.util.Locale

/**
 * Name of the preferences file that rememberMapSort uses for the keys "sort" and "desc"; every
 * sorted list reads and writes the same two keys.
 */
private const val SORT_PREFS = "melvelix_maps_sort"

/** Русская коллация без учёта регистра. */
private val RU: Collator = Collator.getInstance(Locale("ru")).apply { strength = Collator.SECONDARY }

/** Четырёхзначный год 1500–1999 в имени карты. */
private val YEAR_RE = Regex("""(?<!\d)(1[5-9]\d\d)(?!\d)""")

/** Разделы каталога: ключ, название, описание, число карт. */
private val CATEGORIES: List<Cat> = listOf(
    Cat(
        "topo1875",
        "Военная топография 1875–1941",
        "Военно-топографические съёмки поздней империи и СССР",
        1229
    ),
    Cat(
        "shubert3v",
        "Трёхвёрстовка Шуберта",
        "Военная съёмка XIX века — три версты в дюйме",
        495
    ),
    Cat(
        "mezhevanie",
        "Генеральное межевание",
        "Землемерные планы уездов XVIII–XIX веков",
        457
    ),
    Cat(
        "usarmy",
        "Американские карты 1938–1955",
        "Съёмки армии США военных и послевоенных лет",
        309
    ),
    Cat(
        "detailed",
        "Подробные карты",
        "Крупномасштабные листы с деталями рельефа",
        228
    ),
    Cat(
        "misc",
        "Разные карты",
        "Разные издания и одиночные листы",
        95
    ),
    Cat(
        "wehrmacht",
        "Немецкие военные карты",
        "Германские съёмки первой половины XX века",
        44
    ),
    Cat(
        "shubert",
        "Съёмки Шуберта",
        "Отдельные листы съёмки Шуберта",
        19
    ),
    Cat(
        "mende",
        "Атласы Менде",
        "Губернские межевые атласы Менде, XIX век",
        12
    ),
    Cat(
        "strelbitsky",
        "Карты Стрельбицкого",
        "Специальная карта Европейской России",
        5
    )
)

/** Год из имени карты, если он там есть. */
private fun yearOf(m: MapItem): Int? = YEAR_RE.find(m.name)?.value?.toIntOrNull()

/**
 * Sorts a catalogue list by the chosen mode. Every mode breaks ties by name with the RU collator,
 * which ignores letter case. YEAR and DOWNLOADED split the list first, and desc flips only part of
 * the result in those modes. downloaded holds the ids of maps already stored on the device.
 */
private fun List<MapItem>.sortedFor(
    sort: MapSort,
    desc: Boolean,
    downloaded: Set<Int>
): List<MapItem> {
    /** Переворот порядка без повторного сравнения. */
    fun <T> dir(asc: List<T>): List<T> = if (desc) asc.reversed() else asc

    // Name order is used as the whole key in NAME mode and as the tie-breaker in every other mode,
    // so equal keys still come out in a fixed alphabetical order.
    val byName = compareBy<MapItem, String>(RU) { it.name }
    return when (sort) {
        MapSort.NAME -> dir(sortedWith(byName))
        // Smaller maps come first, then reversed if desc; for example sizes 40, 12.5 and 12.5 give
        // the two 12.5 maps in name order, then the 40 one.
        MapSort.SIZE -> dir(sortedWith(compareBy<MapItem> { it.size_mb }.then(byName)))
        // Groups by the section title, or by the raw category key when the title is blank, so maps
        // without a title still sort among the others.
        MapSort.EPOCH -> dir(
            sortedWith(
                compareBy<MapItem, String>(RU) { it.category_title.ifBlank { it.category } }
                    .then(byName)
            )
        )
        // yearOf takes the first four-digit number from 1500 to 1999 that has no digit on either
        // side. "Лист 1875" gives 1875, while "N218750" gives nothing. With desc set, maps from
        // 1790, 1870 and an undated "План" come out as 1870, 1790, "План": only the dated part is
        // reversed.
        MapSort.YEAR -> {
            // карты без года — в конце и всегда по алфавиту
            val (withYear, without) = partition { yearOf(it) != null }
            // yearOf is not null here because of the partition, so the key compares real years.
            val sorted = withYear.sortedWith(
                compareBy<MapItem> { yearOf(it) }.then(byName)
            )
            // The undated maps are appended after dir, so they stay at the end in both directions.
            dir(sorted) + without.sortedWith(byName)
        }
        // Splits by whether the map's id is in the downloaded set.
        MapSort.DOWNLOADED -> {
            // Example with desc set: downloaded "Б" and "А" plus not downloaded "В" and "Г" give
            // "А", "Б", "Г", "В".
            val (got, not) = partition { it.id in downloaded }
            // скачанные — сверху и всегда по алфавиту; направление — только для остальных
            got.sortedWith(byName) + dir(not.sortedWith(byName))
        }
    }
}

/** Общий стейт сортировки с памятью через SharedPreferences. */
@Composable
private fun rememberMapSort(): Pair<MutableState<MapSort>, MutableState<Boolean>> {
    // Each call creates its own pair of states, but all of them read and write the same
    // preferences file, so a list opened later starts from the last saved choice.
    val ctx = LocalContext.current
    // The preferences object is created once per composition entry rather than looked up again on
    // every recomposition.
    val prefs = remember { ctx.getSharedPreferences(SORT_PREFS, 0) }
    // A stored name that no longer matches a MapSort entry makes valueOf throw; runCatching turns
    // that into NAME. A missing key also gives NAME.
    val sort = remember {
        mutableStateOf(
            runCatching { MapSort.valueOf(prefs.getString("sort", null) ?: "NAME") }
                .getOrDefault(MapSort.NAME)
        )
    }
    // The direction defaults to ascending when nothing has been saved yet.
    val desc = remember { mutableStateOf(prefs.getBoolean("desc", false)) }
    // The effect restarts whenever sort or direction changes, including the first composition,
    // where it writes back the values it just read.
    LaunchedEffect(sort.value, desc.value) {
        // apply() writes the preferences asynchronously, so the UI does not wait for storage.
        prefs.edit().putString("sort", sort.value.name).putBoolean("desc", desc.value).apply()
    }
    // The raw MutableState objects are returned, so callers change the sort by assigning .value,
    // and that assignment also triggers the save above.
    return sort to desc
}

/**
 * Полоса сортировки: справа — текущий вид сортировки и направление.
 * [found] — количество результатов (null, если ещё не загружены).
 */
@Composable
private fun SortBar(
    found: Int?,
    sort: MapSort,
    desc: Boolean,
    showEpoch: Boolean,
    onSort: (MapSort) -> Unit,
    onToggle: () -> Unit
) {
    // Colors come from the skin currently provided by Skinned.
    val skin = LocalSkin.current
    // Local flag for whether the sort menu is open; it is closed by an outside tap or by picking
    // an entry.
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While results is still null the count text is empty, but it keeps its weight so the sort
        // controls stay on the right.
        Text(
            found?.let { "Найдено: $it" } ?: "",
            Modifier.weight(1f),
            color = skin.onSurfaceDim,
            fontSize = 13.sp,
            fontFamily = poluustavFamily
        )
        // The Box anchors the DropdownMenu to the clickable sort label.
        Box {
            // Tapping the label opens the menu; the label shows the title of the active mode.
            Row(
                Modifier.clickable { open = true }.padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Plain glyph placed before the mode title.
                Text("⇅ ", color = skin.gold, fontSize = 15.sp)
                // Shows the sort mode the caller passed in, which is not always the stored value,
                // because CategoryMaps shows NAME in place of EPOCH.
                Text(sort.title, color = skin.gold, fontSize = 14.sp, fontFamily = ustavFamily)
            }
            // The menu background uses the skin's bottom backdrop color.
            DropdownMenu(open, { open = false }, containerColor = skin.backdropBottom) {
                // EPOCH is left out of the menu when showEpoch is false, so inside one section it
                // cannot be picked again; the active entry is drawn in gold.
                MapSort.entries.filter { showEpoch || it != MapSort.EPOCH }.forEach { s ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                s.title,
                                color = if (s == sort) skin.gold else skin.onSurface,
                                fontFamily = ustavFamily
                            )
                        },
                        onClick = { open = false; onSort(s) }
                    )
                }
            }
        }
        // стрелка направления — всегда видна, сразу показывает текущую сторону
        Text(
            if (desc) "↓" else "↑",
            Modifier.clickable { onToggle() }.padding(horizontal = 10.dp, vertical = 4.dp),
            color = skin.gold,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Entry screen for maps. onOpenMap gets a catalogue id and onOpenUserMap gets an id from UserMaps;
 * the screen does not navigate by itself.
 */
@Composable
fun MapsScreen(onOpenMap: (id: Int) -> Unit, onOpenUserMap: (id: Int) -> Unit) {
    // Everything below is drawn with the oak skin, which is what LocalSkin.current returns in the
    // nested composables.
    Skinned(oakSkin) { ->
    val ctx = LocalContext.current
    // null means the section list is shown; a Cat means that section's maps are shown.
    var selected by remember { mutableStateOf<Cat?>(null) }
    var query by remember { mutableStateOf("") }

    // The initial list is read once on the first composition; after that it is reloaded only after
    // imports and deletions.
    var userMaps by remember { mutableStateOf(UserMaps.list(ctx)) }
    // The import progress comes from a shared flow in MapImport, so the dialog keeps working if
    // the screen recomposes during an import.
    val importState by MapImport.state.collectAsState()
    // The system picker allows several documents, and each non-empty choice starts one import run.
    // An empty list, such as a cancelled picker, does nothing.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) MapImport.start(ctx, uris)
    }
    // список своих карт перечитываем, когда импорт закончился
    LaunchedEffect(importState.running, importState.message) {
        // The effect also runs on first composition while no import is running, so the list is
        // read a second time at startup.
        if (!importState.running) userMaps = UserMaps.list(ctx)
    }

    // Shows nothing unless an import is running or has left a message.
    ImportDialog(importState)
    // Id of the user map waiting for delete confirmation; a non-null value shows the dialog.
    var deleteId by remember { mutableStateOf<Int?>(null) }
    // If the id has vanished from the list, the dialog still opens with an empty name.
    deleteId?.let { id ->
        UserMapDeleteDialog(userMaps.firstOrNull { it.id == id }?.name.orEmpty(), { deleteId = null }) {
            // The removal is done before the list is re-read, so the card disappears in the same
            // step.
            UserMaps.remove(ctx, id)
            // The list is read again from storage rather than filtered in memory, so it matches
            // what UserMaps now holds.
            userMaps = UserMaps.list(ctx)
            // Clearing the id closes the dialog.
            deleteId = null
        }
    }

    // The column below is drawn over the shared screen backdrop.
    ScreenBackdrop {
        // The search field stays on top in every mode.
        Column {
            // Each keystroke replaces the query; debouncing is done later in SearchResults.
            SearchField(query) { query = it }
            when {
                // Search takes priority, but selected is kept, so clearing the query goes back to
                // the open category.
                // Own maps whose name holds the query are listed above the catalogue's results.
                query.isNotBlank() -> Column {
                    // Matching ignores case and surrounding spaces in the query; for example "
                    // ПЛАН" matches "Старый план".
                    val found = userMaps.filter { it.name.contains(query.trim(), ignoreCase = true) }
                    // This block is left out entirely when no own map matches, so only the
                    // catalogue results show.
                    if (found.isNotEmpty()) Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The heading repeats the trimmed query.
                        Text("Свои карты: найдено для «${query.trim()}»", color = LocalSkin.current.gold, fontSize = 15.sp, fontFamily = ustavFamily)
                        // A trash tap only sets deleteId; the actual removal waits for the dialog.
                        found.forEach { UserMapCard(it, onOpenUserMap) { id -> deleteId = id } }
                    }
                    // The untrimmed query goes to the catalogue search.
                    SearchResults(query, onOpenMap)
                }
                // The match argument becomes a heading above own maps only when the query is
                // non-blank and own maps exist; otherwise null hides it.
                selected == null -> CategoryList(
                    userMaps,
                    if (query.isBlank() || userMaps.isEmpty()) null else query.trim(),
                    { picker.launch(arrayOf("*/*")) },
                    onOpenUserMap, { deleteId = it }, onOpenMap
                ) { selected = it }
                else -> CategoryMaps(selected!!.key, onOpenMap) { selected = null }
            }
        }
    }
    }
}

/** Диалог импорта: пока идёт — прогресс, по завершении — итог. */
@Composable
private fun ImportDialog(st: MapImport.State) {
    // Dialog colors come from the current skin.
    val s = LocalSkin.current
    // While running, the progress dialog is shown; afterwards the result dialog shows only if a
    // message is set. With neither, nothing is shown.
    if (st.running) {
        // The only way out of this dialog is the cancel text, which calls MapImport.cancel().
        AlertDialog(
            // во время работы не закрываем тапом мимо — только явно «отменить»
            onDismissRequest = {},
            confirmButton = {
                Text(
                    "отменить",
                    Modifier.clickable { MapImport.cancel() }.padding(8.dp),
                    color = s.accent, fontSize = 15.sp, fontFamily = ustavFamily
                )
            },
            title = { Text("Загрузка карты", color = s.gold, fontSize = 18.sp, fontFamily = ustavFamily) },
            text = {
                Column {
                    // The current stage text from the import state.
                    Text(
                        st.stage, color = s.onSurface,
                        fontSize = 14.sp, fontFamily = poluustavFamily
                    )
                    // Gap between the stage text and the progress bar.
                    Spacer(Modifier.height(12.dp))
                    // When a total is known, a determinate bar is shown; for example done 3 and
                    // total 7 gives about 0.43. The clamp keeps done beyond total at a full bar.
                    if (st.total > 0) {
                        // «3 из 7»: видно, сколько уже сделано
                        LinearProgressIndicator(
                            progress = { (st.done.toFloat() / st.total).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                            color = s.gold, trackColor = s.gold.copy(alpha = 0.2f)
                        )
                        // Gap above the "done of total" counter.
                        Spacer(Modifier.height(6.dp))
                        // Counter text in the form "3 из 7".
                        Text(
                            "${st.done} из ${st.total}", color = s.onSurfaceDim,
                            fontSize = 12.sp, fontFamily = poluustavFamily
                        )
                    } else {
                        // With no total yet, an indeterminate bar keeps moving.
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = s.gold, trackColor = s.gold.copy(alpha = 0.2f)
                        )
                    }
                }
            },
            containerColor = s.backdropBottom
        )
    } else if (st.message != null) {
        // Both tapping outside and the confirm text call MapImport.clear(). The title and its
        // color depend on the failed flag.
        AlertDialog(
            onDismissRequest = { MapImport.clear() },
            confirmButton = {
                Text("понятно", Modifier.clickable { MapImport.clear() }.padding(8.dp),
                    color = s.gold, fontSize = 15.sp, fontFamily = ustavFamily)
            },
            title = {
                Text(
                    if (st.failed) "Карта не загружена" else "Готово",
                    color = if (st.failed) s.accent else s.gold,
                    fontSize = 18.sp, fontFamily = ustavFamily
                )
            },
            // длинный отчёт прокручивается
            text = {
                Text(
                    st.message, Modifier.verticalScroll(rememberScrollState()),
                    color = s.onSurface, fontSize = 14.sp, fontFamily = poluustavFamily
                )
            },
            containerColor = s.backdropBottom
        )
    }
}

/** Размер файла: от 10 МБ — целыми мегабайтами, от 1 МБ — с десятыми, меньше — в КБ. */
private fun sizeText(bytes: Long): String = when {
    // Decimal units are used, not binary ones: 12_345_678 bytes gives "12 МБ", with the remainder
    // cut off by integer division.
    bytes >= 10_000_000 -> "${bytes / 1_000_000} МБ"
    // For example 2_500_000 bytes gives 2.5; the decimal separator follows the default locale
    // because format is called without one.
    bytes >= 1_000_000 -> "%.1f МБ".format(bytes / 1_000_000.0)
    else -> "${(bytes / 1_000).coerceAtLeast(1)} КБ"
}

/** Имя файла по content-uri. */
private fun queryName(ctx: Context, uri: Uri): String? =
    ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        // Only the first row's display name is read, and use closes the cursor. The result is null
        // when the query returns no cursor or no rows.
        if (it.moveToFirst()) it.getString(0) else null
    }

/**
 * Single-line search field; its text is owned by MapsScreen and changes are sent back through
 * onQueryChange.
 */
@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    // Text, cursor and border colors come from the skin.
    val skin = LocalSkin.current
    // The field does no trimming; callers decide how to treat spaces.
    OutlinedTextField(
        value = query, onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        placeholder = { Text("Поиск карты по названию…", color = skin.onSurfaceDim) },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = skin.onSurface, unfocusedTextColor = skin.onSurface,
            cursorColor = skin.gold,
            focusedBorderColor = skin.gold, unfocusedBorderColor = skin.goldShadow
        )
    )
}

/**
 * Catalogue search for one query. A new query resets results and error to null, so the spinner
 * shows until the new request ends.
 */
@Composable
private fun SearchResults(query: String, onOpenMap: (Int) -> Unit) {
    // Skin for the message and spinner colors.
    val skin = LocalSkin.current
    // Context used only to read the set of downloaded maps.
    val ctx = LocalContext.current
    // The remember key is the query, so a result from an earlier query is never shown under a new
    // one.
    var results by remember(query) { mutableStateOf<List<MapItem>?>(null) }
    // Error text is also reset on each new query.
    var error by remember(query) { mutableStateOf<String?>(null) }
    // Sort state restored from preferences.
    val (sort, desc) = rememberMapSort()
    // The set is computed once when the list enters composition; a download finished meanwhile
    // shows only after the list is rebuilt.
    val downloadedIds = remember { MapStore.downloaded(ctx).map { it.id }.toSet() }
    // Typing restarts this effect, which cancels the pending delay, so only a query left unchanged
    // for 350 ms reaches Api.maps.
    LaunchedEffect(query) {
        // дебаунс, чтобы не дёргать сервер на каждую букву
        delay(350)
        // Any exception, such as a network failure, becomes the error text, and results stays
        // null.
        try { results = Api.maps(q = query).maps }
        catch (e: Exception) { error = "Нет связи с каталогом" }
    }
    // Sort bar on top, with the state area filling the rest.
    Column(Modifier.fillMaxSize()) {
        // The count is the size of the loaded results, and EPOCH is offered here because results
        // span sections.
        SortBar(results?.size, sort.value, desc.value, true,
            { sort.value = it }, { desc.value = !desc.value })
    // The error is checked before results, so it wins even though results stays null after a
    // failure.
    when {
        // The error is shown in place of the list.
        error != null -> Center { Text(error!!, color = skin.onSurfaceDim, fontFamily = poluustavFamily) }
        // Still loading.
        results == null -> Center { CircularProgressIndicator(color = skin.gold) }
        // A successful but empty answer.
        results!!.isEmpty() -> Center { Text("Ничего не найдено", color = skin.onSurfaceDim, fontFamily = poluustavFamily) }
        else -> {
            // The sorted list is recomputed only when the results or the sort state change.
            val shown = remember(results, sort.value, desc.value) {
                // The !! holds here because the null case was handled above.
                results!!.sortedFor(sort.value, desc.value, downloadedIds)
            }
            // List of catalogue matches.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(top = 4.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are keyed by catalogue id so rows keep their state when the order changes.
                items(shown, key = { it.id }) { m ->
                    MapCard(
                        m,
                        downloaded = m.id in downloadedIds,
                        showEpoch = true,
                        onClick = SearchResultsOpenMap(m, onOpenMap)
                    )
                }
            }
        }
    }
    }
}

/**
 * Default view. Own maps come first, under an import button that is always shown even when the
 * list is empty, then the fixed catalogue sections.
 */
@Composable
private fun CategoryList(
    userMaps: List<UserMap>,
    match: String?,
    onImport: () -> Unit,
    onOpenUserMap: (Int) -> Unit,
    onDeleteUserMap: (Int) -> Unit,
    onOpenMap: (Int) -> Unit,
    onSelect: (Cat) -> Unit
) {
    // Skin for texts and cards.
    val skin = LocalSkin.current
    // One lazy list holds both own maps and catalogue sections, so they scroll together.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Heading of the own maps part.
        item { Text("Свои карты", color = LocalSkin.current.gold, fontSize = 18.sp, fontFamily = ustavFamily) }
        // кнопка импорта — всегда наверху, своих карт может и не быть
        item {
            // The button only calls onImport; MapsScreen launches the picker.
            GoldCard(modifier = Modifier.clickable { onImport() }) {
                // Button label.
                Text("Загрузить карту с устройства", color = skin.gold, fontFamily = poluustavFamily)
            }
        }
        // The heading shows only when a non-null match was passed.
        if (match != null) {
            // The heading repeats the trimmed query.
            item { Text("Найдено для «$match»:", color = skin.gold, fontSize = 15.sp, fontFamily = ustavFamily) }
        }
        // All own maps are listed here unfiltered, keyed by their UserMaps id.
        items(userMaps, key = { it.id }) { m -> UserMapCard(m, onOpenUserMap, onDeleteUserMap) }
        // Gap before the catalogue part.
        item { Spacer(Modifier.height(8.dp)) }
        // Heading of the catalogue part.
        item { Text("Каталог", color = LocalSkin.current.gold, fontSize = 18.sp, fontFamily = ustavFamily) }
        // разделы каталога — по алфавиту
        val ordered = CATEGORIES.sortedWith(compareBy<Cat, String>(RU) { it.title })
        // Each card shows the fixed count stored in CATEGORIES, not a number loaded from the
        // server.
        items(ordered) { c ->
            GoldCard(modifier = Modifier.clickable { onSelect(c) }) {
                // Title, count, then description.
                Column {
                    // Section title.
                    Text(c.title, color = skin.onSurface, fontSize = 17.sp, fontFamily = ustavFamily)
                    // The count is joined with a fixed word for "maps".
                    Text("${c.cnt} карт", color = skin.onSurfaceDim, fontSize = 12.sp, fontFamily = poluustavFamily)
                    // Gap before the description.
                    Spacer(Modifier.height(6.dp))
                    // Section description.
                    Text(c.desc, color = skin.onSurface, fontSize = 13.sp, fontFamily = poluustavFamily)
                }
            }
        }
    }
}

/** Карточка своей карты: имя, размер и формат; корзина спрашивает, удалять ли. */
@Composable
private fun UserMapCard(m: UserMap, onOpenUserMap: (Int) -> Unit, onDeleteUserMap: (Int) -> Unit) {
    // Skin for texts and the trash icon.
    val skin = LocalSkin.current
    // A tap on the card opens the map, while the trash icon has its own click handler.
    GoldCard(modifier = Modifier.clickable(onClick = OpenUserMapAction(onOpenUserMap, m))) {
        // Text column, then the trash icon.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The text takes the remaining width.
            Column(Modifier.weight(1f)) {
                // Map name as stored in UserMaps.
                Text(m.name, color = skin.onSurface, fontSize = 16.sp, fontFamily = ustavFamily)
                // sizeText never returns blank, so the size is always shown; a blank source is
                // dropped along with its separator.
                Text(
                    listOf(sizeText(m.sizeBytes), m.source).filter { it.isNotBlank() }.joinToString(" · "),
                    color = skin.onSurfaceDim, fontSize = 12.sp, fontFamily = poluustavFamily
                )
            }
            // The trash only asks for deletion; MapsScreen opens the confirmation dialog.
            Icon(
                Icons.Filled.Delete, "удалить",
                Modifier.clickable(onClick = DeleteUserMapAction(onDeleteUserMap, m)).padding(8.dp), tint = skin.accent
            )
        }
    }
}

/** Вопрос перед удалением своей карты: файл и запись уходят насовсем. */
@Composable
private fun UserMapDeleteDialog(name: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Skin for the labels and panel color.
    val skin = LocalSkin.current
    // onConfirm does the removal in MapsScreen; outside tap and cancel both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { with(DeleteButtonLabel(skin)) { Content() } } },
        dismissButton = { TextButton(onClick = onDismiss) { with(CancelButtonLabel(skin)) { Content() } } },
        title = { DeleteQuestionTitle(skin).Content() },
        text = { Text("«$name» будет удалена с телефона.", color = skin.onSurface, fontFamily = poluustavFamily) },
        containerColor = skin.panel,
    )
}

/**
 * Maps of one section. Loading starts again when the category key changes, and the back text
 * returns to the section list.
 */
@Composable
private fun CategoryMaps(category: String, onOpenMap: (Int) -> Unit, onBack: () -> Unit) {
    // Skin for texts and the spinner.
    val skin = LocalSkin.current
    // Context used for the downloaded set.
    val ctx = LocalContext.current
    // Keyed by category, so another section starts again from the spinner.
    var results by remember(category) { mutableStateOf<List<MapItem>?>(null) }
    // Error reset per category.
    var error by remember(category) { mutableStateOf<String?>(null) }
    // The stored EPOCH value is kept here but shown and applied as NAME, so the search list still
    // gets EPOCH back.
    val (sort, desc) = rememberMapSort()
    // Downloaded ids are read once when this view enters composition.
    val downloadedIds = remember { MapStore.downloaded(ctx).map { it.id }.toSet() }
    // No debounce: the section is fixed while this view is open.
    LaunchedEffect(category) {
        // A failure sets the error text, and results stays null.
        try { results = Api.maps(category = category).maps }
        catch (e: Exception) { error = "Нет связи с каталогом" }
    }
    // Back link, sort bar, then the state area.
    Column(Modifier.fillMaxSize()) {
        // Calls onBack, which clears the selected section in MapsScreen.
        Text("‹ ко всем эпохам",
            Modifier.clickable { onBack() }.padding(horizontal = 20.dp, vertical = 6.dp),
            color = skin.gold, fontFamily = poluustavFamily)
        // внутри раздела все карты одной эпохи — сортировка по эпохе не нужна
        SortBar(results?.size, if (sort.value == MapSort.EPOCH) MapSort.NAME else sort.value,
            desc.value, false, { sort.value = it }, { desc.value = !desc.value })
        // The same order as in search: error, loading, empty, list.
        when {
            // Error first.
            error != null -> Center { Text(error!!, color = skin.onSurfaceDim, fontFamily = poluustavFamily) }
            // Loading.
            results == null -> Center { CircularProgressIndicator(color = skin.gold) }
            // The section came back empty.
            results!!.isEmpty() -> Center { Text("Пусто", color = skin.onSurfaceDim, fontFamily = poluustavFamily) }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Sorted on each recomposition of the list scope, with EPOCH replaced by NAME as
                // in the sort bar.
                val shown = results!!.sortedFor(
                    if (sort.value == MapSort.EPOCH) MapSort.NAME else sort.value,
                    desc.value, downloadedIds
                )
                // Rows keyed by catalogue id.
                items(shown, key = { it.id }) { m ->
                    MapCard(
                        m,
                        downloaded = m.id in downloadedIds,
                        showEpoch = false,
                        onClick = CategoryMapsOpenMap(m, onOpenMap)
                    )
                }
            }
        }
    }
}

/**
 * One catalogue row. The download state picks the trailing mark and label, and showEpoch adds the
 * section title to the details line.
 */
@Composable
private fun MapCard(item: MapItem, downloaded: Boolean, showEpoch: Boolean, onClick: () -> Unit) {
    // Skin for texts.
    val skin = LocalSkin.current
    // The whole card calls onClick.
    GoldCard(modifier = Modifier.clickable { onClick() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // превью есть не у всех карт
            item.preview?.let {
                // Image loaded by Coil from the preview value, at 64 dp.
                AsyncImage(model = it, contentDescription = null, modifier = Modifier.size(64.dp))
            }
            // The spacer is always added, so rows without a preview start with a 14 dp gap.
            Spacer(Modifier.width(14.dp))
            // The details take the remaining width.
            Column(Modifier.weight(1f)) {
                // Map name.
                Text(item.name, color = skin.onSurface, fontSize = 16.sp, fontFamily = ustavFamily)
                Text(
                    listOfNotNull(
                        // эпоху показываем только вне раздела эпохи — там она и так заголовок
                        if (showEpoch && item.category_title.isNotBlank()) item.category_title else null,
                        "${item.size_mb.toInt()} МБ",
                        if (downloaded) "скачана" else "бесплатно"
                    ).joinToString(" · "),
                    color = skin.onSurfaceDim, fontSize = 12.sp, fontFamily = poluustavFamily
                )
            }
            // The check mark is shown for downloaded maps and the arrow for the rest, matching the
            // "скачана" and "бесплатно" labels above; toInt earlier drops the fraction, so 12.9 MB
            // shows as 12.
            Text(if (downloaded) "✓" else "↓", color = skin.gold, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Centers one item in all the space it is given; used for the error, loading and empty states.
 */
@Composable
private fun Center(content: @Composable () -> Unit) {
    // Fills the available space and centers the content.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}
