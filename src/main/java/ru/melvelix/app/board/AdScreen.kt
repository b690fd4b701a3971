package ru.melvelix.app.board

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.melvelix.app.chat.ChatShare
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.TopStrip
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.data.Session

/**
 * Объявление: фото, цена, место, продавец, текст, просмотры. Чужое — «Написать продавцу» (личка с объявлением)
 * и жалоба; своё — статус, правка, снятие и новая публикация.
 */
@Composable
fun AdScreen(id: Int, onBack: () -> Unit, onEdit: (Int) -> Unit, onOpenDm: (Int) -> Unit, onAuth: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = localSkin.current
    var ad by remember { mutableStateOf<BoardAd?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var reporting by remember { mutableStateOf(false) }
    LaunchedEffect(id) { try { ad = BoardApi.ad(ctx, id) } catch (e: Exception) { note = boardErrorText(e) } }
    val setStatus: (String) -> Unit = { status ->
        scope.launch {
            try { ad = ad!!.copy(status = BoardApi.setStatus(ctx, id, status).ifEmpty { status }); note = null }
            catch (e: Exception) { note = boardErrorText(e) }
        }
    }
    ScreenBackdrop {
        Column(Modifier.fillMaxSize()) {
            TopStrip("Объявление", onBack)
            val a = ad
            if (a == null) Notice(note ?: "Загрузка…") else Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (a.photos.isNotEmpty()) {
                    val pager = rememberPagerState { a.photos.size }
                    Box(Modifier.fillMaxWidth().height(260.dp).background(s.backdropBottom)) {
                        HorizontalPager(pager) { page ->
                            AsyncImage(a.photos[page].url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        }
                        Text("${pager.currentPage + 1} / ${a.photos.size}", Modifier.align(Alignment.BottomEnd).padding(8.dp),
                            color = s.onSurface, fontSize = 13.sp)
                    }
                }
                Text(a.title, color = s.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(a.priceText, color = s.gold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(listOf(a.category, a.condition?.let { BOARD_CONDITIONS[it] ?: it }, a.place).filter { !it.isNullOrBlank() }.joinToString(" · "),
                    color = s.onSurfaceDim, fontSize = 13.sp)
                if (a.body.isNotBlank()) Text(a.body, color = s.onSurface, fontSize = 15.sp)
                Text("Просмотров: ${a.views}" + (a.published_at?.let { " · опубликовано $it" } ?: ""), color = s.onSurfaceDim, fontSize = 12.sp)
                GoldCard {
                    Text("Продавец: ${a.seller.nickname}", color = s.onSurface, fontSize = 15.sp)
                    Text(listOfNotNull(a.seller.since?.let { "на сайте с $it" }, "объявлений: ${a.seller.active_ads}").joinToString(" · "),
                        color = s.onSurfaceDim, fontSize = 12.sp)
                }
                if (a.mine) {
                    Text("Статус: ${BOARD_STATUS_TITLES[a.status] ?: a.status}", color = s.gold, fontSize = 15.sp)
                    a.reject_reason?.let { Text(it, color = s.wheat, fontSize = 13.sp) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { onEdit(a.id) }) { Text("Редактировать") }
                        if (a.status == "active" || a.status == "pending") OutlinedButton(onClick = { setStatus("closed") }) { Text("Снять с публикации") }
                        else OutlinedButton(onClick = { setStatus("active") }) { Text("Опубликовать снова") }
                    }
                } else {
                    val loggedIn = Session.signedIn.value
                    Button(onClick = {
                        if (!loggedIn) onAuth()
                        else {
                            ChatShare.pendingAd = ChatShare.PendingAd(a.id, a.title, a.priceText, a.photo, a.seller.id)
                            onOpenDm(a.seller.id)
                        }
                    }, Modifier.fillMaxWidth()) {
                        Icon(Icons.Filled.Chat, contentDescription = null, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(if (loggedIn) "Написать продавцу" else "Войдите, чтобы написать", fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    }
                    TextButton(onClick = { reporting = true }) { Text("Пожаловаться", color = s.wheat) }
                }
                note?.let { Text(it, color = s.wheat, fontSize = 14.sp) }
            }
            if (reporting) {
                var reason by remember { mutableStateOf("") }
                AlertDialog(
                    onDismissRequest = { reporting = false },
                    title = { Text("Жалоба на объявление") },
                    text = { OutlinedTextField(reason, { reason = it }, label = { Text("Причина") }) },
                    confirmButton = {
                        TextButton(onClick = {
                            scope.launch {
                                note = try { BoardApi.report(ctx, id, reason); "Жалоба отправлена" } catch (e: Exception) { boardErrorText(e) }
                                reporting = false
                            }
                        }) { Text("Отправить") }
                    },
                    dismissButton = { TextButton(onClick = { reporting = false }) { Text("Отмена") } },
                    // Not platform-width: that window is measured at two widths and its field never stops relaying out.
                    properties = DialogProperties(usePlatformDefaultWidth = false),
                )
            }
        }
    }
}
