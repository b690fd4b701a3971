package ru.melvelix.app.board

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.TopStrip
import ru.melvelix.app.core.ui.theme.localSkin

/** Порядок списка: значение для сайта и подпись. */
internal val BOARD_SORTS = listOf("new" to "Новые", "cheap" to "Дешевле", "dear" to "Дороже")

/** Текст ошибки для экрана: ответ сайта как есть, сбой сети — «нет связи». */
internal fun boardErrorText(e: Exception): String = if (e is BoardError) e.message ?: "ошибка" else "нет связи с сайтом"

/** Доска: категории, поиск, регион, сортировка, страницы; вход в «Мои» и подачу объявления. */
@Composable
fun BoardScreen(onBack: () -> Unit, onOpenAd: (Int) -> Unit, onMyAds: () -> Unit, onCreateAd: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = localSkin.current
    var cats by remember { mutableStateOf(emptyList<BoardCategory>()) }
    var cat by rememberSaveable { mutableStateOf<Int?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var region by rememberSaveable { mutableStateOf("") }
    var sort by rememberSaveable { mutableStateOf(BOARD_SORTS[0].first) }
    var page by remember { mutableStateOf<BoardApi.Page?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { runCatching { BoardApi.categories(ctx) }.onSuccess { cats = it } }
    // A changed filter reloads the first page; typing waits for a pause first.
    LaunchedEffect(cat, query, region, sort) {
        delay(300)
        try { page = BoardApi.list(ctx, cat, query, region, sort, 1); error = null } catch (e: Exception) { error = boardErrorText(e) }
    }
    val more: () -> Unit = {
        val p = page!!
        val f = listOf(cat, query, region, sort)
        scope.launch {
            try {
                val next = BoardApi.list(ctx, cat, query, region, sort, p.page + 1)
                if (page === p && f == listOf(cat, query, region, sort)) page = next.copy(ads = (p.ads + next.ads).distinctBy { it.id })
            } catch (e: Exception) { error = boardErrorText(e) }
        }
    }
    ScreenBackdrop {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { TopStrip("Барахолка", onBack) }
                IconButton(onClick = onMyAds) { Icon(Icons.Filled.Person, "Мои объявления", tint = s.gold) }
                IconButton(onClick = onCreateAd) { Icon(Icons.Filled.Add, "Подать объявление", tint = s.gold) }
            }
            LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true)
                    OutlinedTextField(region, { region = it }, Modifier.fillMaxWidth(), label = { Text("Регион или город") }, singleLine = true)
                }
                item {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(cat == null, { cat = null }, { Text("Все") })
                        cats.forEach { c -> FilterChip(cat == c.id, { cat = c.id }, { Text("${c.title} · ${c.ads}") }) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        BOARD_SORTS.forEach { (v, t) -> FilterChip(sort == v, { sort = v }, { Text(t) }) }
                    }
                }
                val p = page
                val notice = error ?: when {
                    p == null -> "Загрузка…"
                    p.ads.isEmpty() -> "Ничего не нашлось"
                    else -> null
                }
                if (p != null) {
                    items(p.ads, key = { it.id }) { ad ->
                        AdCard(ad = ad, onClick = remember(onOpenAd, ad) { BoardAdOpenAction(onOpenAd, ad) })
                    }
                }
                if (notice != null) item { Notice(notice) }
                if (p != null && p.page < p.pages) item {
                    TextButton(onClick = more, Modifier.fillMaxWidth()) { Text("Показать ещё (${p.ads.size} из ${p.total})") }
                }
            }
        }
    }
}

/** Карточка объявления в списке; у своих — статус и причина отказа. */
@Composable
fun AdCard(ad: BoardAd, mine: Boolean = false, onClick: () -> Unit) {
    val s = localSkin.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(s.panel).clickable(onClick = onClick).padding(10.dp),
    ) {
        Box(Modifier.size(84.dp).clip(RoundedCornerShape(8.dp)).background(s.backdropBottom), contentAlignment = Alignment.Center) {
            if (ad.photo != null) AsyncImage(ad.photo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text("нет фото", color = s.onSurfaceDim, fontSize = 11.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(ad.title, color = s.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(ad.priceText, color = s.gold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (ad.place.isNotBlank()) Text(ad.place, color = s.onSurfaceDim, fontSize = 12.sp)
            (ad.published_at ?: ad.created_at)?.let { Text(it, color = s.onSurfaceDim, fontSize = 11.sp) }
            if (mine) {
                Text(BOARD_STATUS_TITLES[ad.status] ?: ad.status, color = if (ad.status == "active") s.gold else s.wheat, fontSize = 13.sp)
                ad.reject_reason?.let { Text(it, color = s.wheat, fontSize = 12.sp) }
            }
        }
    }
}

/** Строка-пояснение вместо списка: загрузка, пусто, ошибка. */
@Composable
fun Notice(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(vertical = 24.dp, horizontal = 8.dp),
        color = localSkin.current.onSurfaceDim, fontSize = 14.sp, textAlign = TextAlign.Center,
    )
}
