/*
 * Renders one chat conversation, either a room or a direct message, as a Compose screen. The
 * screen has a top bar, an optional pinned strip, a bottom-anchored message feed and a composer,
 * plus sheets and dialogs for attachments, rules, reports, deletion and image preview.
 * ConversationScreen builds a ConversationScreenContent keyed on the route values and invokes it.
 * The content keeps its UI state in remember slots and reads shared state from ChatStore,
 * ChatClient, Outbox, ChatFiles and ChatShare. Every outgoing item passes through the companion's
 * send, which refuses until the rules are accepted. When it refuses, the screen opens the rules
 * dialog and parks the action in held, and accepting the rules runs held and then sends the draft.
 */
package ru.melvelix.app.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import ru.melvelix.app.data.Tracks

/** A room or a direct-message conversation, as the chat's routes open it. */
@Composable
fun ConversationScreen(
    conversationId: String?,
    title: String?,
    dmPeerUid: Int?,
    onBack: () -> Unit,
    onOpenDm: (Int) -> Unit,
    onGoMap: () -> Unit,
    onOpenUserMap: (Int) -> Unit,
    onOpenAd: (Int) -> Unit,
) {
    // The room route's title defaults to "", which means none.
    remember(conversationId, dmPeerUid, title) {
        // remember keyed on the three route values keeps one content instance across
        // recompositions and builds a new one when any of them changes; the trailing () invokes
        // it. The argument order differs from the constructor's: onGoMap becomes onOpenHome,
        // onOpenUserMap becomes onOpenMap and onOpenDm goes last.
        ConversationScreenContent(conversationId, dmPeerUid, title?.takeIf { it.isNotEmpty() }, onBack, onGoMap, onOpenUserMap, onOpenAd, onOpenDm)
    }()
}

/**
 * Holds only the route values and navigation callbacks, as a composable function object. All
 * mutable screen state lives in remember slots inside invoke, so recreating the object for a new
 * route starts with fresh state.
 */
internal class ConversationScreenContent(
    private val room: String?,
    private val dmWith: Int?,
    private val roomTitle: String?,
    private val onBack: () -> Unit,
    private val onOpenHome: () -> Unit,
    private val onOpenMap: (Int) -> Unit,
    private val onOpenAd: (Int) -> Unit,
    private val onOpenDm: (Int) -> Unit,
) : @Composable () -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override operator fun invoke() {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        val clipboard = LocalClipboardManager.current

        // With neither a room nor a DM peer set, dmWith falls back to 0 and dmKey(0) is used.
        val key = if (room != null) roomKey(room) else dmKey(dmWith ?: 0)
        // conv is the shared store entry that the helpers below mutate directly (loading, hasMore,
        // pinned, messages). It is looked up again only when the key changes.
        val conv = remember(key) { ChatStore.conv(key) }
        val meId = ChatClient.me?.id ?: 0
        val status = ChatClient.status
        // Saveable and keyed on the conversation, so the draft survives configuration changes and
        // starts empty after switching to another conversation.
        var draft by rememberSaveable(key) { mutableStateOf("") }
        // Kept as a State object because OpenChatFile, SaveMarkerAction, SaveTrackAction and
        // loadConversation write it directly; err delegates to the same state for local reads and
        // writes.
        val errState = remember { mutableStateOf<String?>(null) }
        var err by errState
        var showRules by remember { mutableStateOf(false) }
        var showRulesInfo by remember { mutableStateOf(false) }
        var showAttachSheet by remember { mutableStateOf(false) }
        var showTrackPick by remember { mutableStateOf(false) }
        var showMapPick by remember { mutableStateOf(false) }
        var openUser by remember { mutableStateOf<Int?>(null) }
        var highlight by remember { mutableStateOf<String?>(null) }
        var reportMsg by remember { mutableStateOf<ChatMessage?>(null) }
        var menuOpen by remember { mutableStateOf(false) }
        var deleteMsg by remember { mutableStateOf<ChatMessage?>(null) }
        // Passed as a State to ViewImageAction so a tap on an image can set the preview; preview
        // below reads the same state.
        val previewState = remember { mutableStateOf<ChatMessage?>(null) }
        var preview by previewState
        // A share made before the rules are accepted waits here and goes out once they are.
        var held by remember { mutableStateOf<(() -> Unit)?>(null) }
        val listState = rememberLazyListState()

        // Галерея (фото и видео) и произвольный файл уходят через ChatFiles.
        val mediaPicker = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
        ) { uri -> onPickedFile(ctx, scope, room, dmWith, draft, { held = it; showRules = true }, { draft = it }, { err = it }, uri, true) }

        // The document picker passes image = false, so onPickedFile hands ChatFiles.send photo =
        // false even when the chosen file is an image.
        val filePicker = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri -> onPickedFile(ctx, scope, room, dmWith, draft, { held = it; showRules = true }, { draft = it }, { err = it }, uri, false) }

        // Marks this conversation as the active one in ChatStore on entry; what happens on leaving
        // or on a key change is handled by the returned ConversationKeyDisposable.
        DisposableEffect(key) {
            ChatStore.activeKey = key
            ConversationKeyDisposable(key)
        }

        // Seeded once from ChatShare.pendingPoint. Both dialog exits clear the local copy and the
        // shared one, so the same point is not offered again.
        var pendingPoint by remember { mutableStateOf(ChatShare.pendingPoint) }

        // This re-runs when the conversation or connection status changes, so reconnecting
        // joins again (online count, pin) and refetches the latest page. While not ONLINE it does nothing.
        LaunchedEffect(key, status) { loadConversation(status, conv, room, key, dmWith, errState) }

        // Keyed on room, so switching rooms or leaving the screen sends room.leave for the
        // previous room, from the link's own scope: the screen's is cancelled as it leaves.
        DisposableEffect(room) { ConversationRoomDisposable(room, CoroutineScope(Dispatchers.IO)) }

        // Outbox entries belonging here: a room matches on room and a DM matches on recipient. If
        // both are null, nothing matches.
        val pendingItems = Outbox.items.filter {
            (room != null && it.room == room) || (dmWith != null && it.to == dmWith)
        }

        // Оптимистичные вложения (фото/видео): в ленте с локальным
        // превью и подписью загрузки, пока не придут с сервера.
        val uploadMsgs = ChatFiles.uploads.filter {
            (room != null && it.room == room) || (dmWith != null && it.to == dmWith)
        }.map { u ->
            ChatMessage(
                0L, u.room, u.to, meId,
                ChatClient.me?.nick ?: "", "file",
                u.caption,
                buildJsonObject {
                    // The "local" field and the optional w and h travel in the payload, so the
                    // feed can lay out the upload before the server copy exists.
                    put("name", u.name); put("mime", u.mime)
                    put("size", u.size); put("image", u.image)
                    put("local", u.local)
                    u.w?.let { put("w", it) }; u.h?.let { put("h", it) }
                },
                clientId = u.clientId, ts = u.createdAt / 1000.0,
                pending = true, error = ChatFiles.errors[u.clientId],
            )
        }

        // Outbox entries become placeholder messages with id 0 and pending = true, and they carry
        // the outbox's own error.
        val pending = pendingItems.map {
            ChatMessage(
                0L, it.room, it.to, meId,
                ChatClient.me?.nick ?: "", it.kind,
                it.text, it.payload, clientId = it.clientId,
                ts = it.createdAt / 1000.0, pending = true,
                error = it.error,
            )
        }

        // Серверные сообщения + ожидающие (по времени). Оптимистичные с тем же
        // clientId, что уже пришёл с сервера, не дублируем.
        val merged = (conv.messages + (pending + uploadMsgs).sortedBy { it.ts })
            .filter { it.id != 0L || conv.messages.none { m2 -> m2.clientId == it.clientId } }
        // Newest first, so with the reversed LazyColumn index 0 sits at the bottom. newest is
        // therefore the bottom message.
        val display = merged.asReversed()
        val newest = display.firstOrNull()
        // Uses the same key rule as the feed items: clientId when present, otherwise "id" plus the
        // server id.
        val newestKey = newest?.let { it.clientId ?: "id${it.id}" }

        // Count of messages that arrived while the user was scrolled away; it resets when the
        // conversation changes.
        val unread = remember(key) { mutableIntStateOf(0) }

        // Jumps to the bottom for the user's own messages or when the list is near it; otherwise the
        // new message only increments the unread badge. Either way the conversation is marked read.
        LaunchedEffect(newestKey) { scrollToNewest(newest, meId, listState, status, room, dmWith, conv, unread) }
        // Within one item of the newest message.
        val nearNewest by remember { derivedStateOf { listState.firstVisibleItemIndex <= 1 } }
        // Scrolling back to the bottom clears the badge count.
        LaunchedEffect(nearNewest) { if (nearNewest) unread.intValue = 0 }
        // True when the last visible index reaches the last item, which is the top of the reversed
        // list. With 30 items and index 29 visible it is true; with no items it stays false.
        val atOldest by remember {
            derivedStateOf {
                val info = listState.layoutInfo
                info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 1
            }
        }
        // Докрутили до самого старого — подгружаем историю.
        LaunchedEffect(atOldest) {
            // Runs only when atOldest flips to true, not on every scroll frame. loadOlder itself
            // skips the request while offline, while a page is in flight or when no more history
            // exists.
            if (atOldest) loadOlder(conv, status, scope, room, dmWith) { err = it }
        }
        // Ошибка показывается недолго.
        LaunchedEffect(err) {
            if (err != null) {
                // Each new error text restarts this three-second timer. Setting the same text
                // again leaves the key unchanged, so the timer is not restarted.
                delay(3000)
                err = null
            }
        }

        // A room uses its route title. A DM uses the peer's nick, falling back to a fixed label
        // when that is null.
        val title = roomTitle ?: conv.peerNick ?: "Личные сообщения"
        Column(Modifier.fillMaxSize().background(Tg.ListBg).imePadding()) {
            // Connection state wins over presence: CONNECTING first, then any other non-ONLINE
            // state. Only when online does it show a room's count or the DM peer's presence.
            val sub = when {
                status == ChatStatus.CONNECTING -> "соединение…"
                status != ChatStatus.ONLINE -> "ожидание сети…"
                room != null -> "в сети: ${conv.online}"
                conv.peerOnline -> "в сети"
                else -> "не в сети"
            }
            // The third argument is true only when online, in a DM and with the peer online. The
            // header click handler exists only in DMs, where it opens the peer's user sheet.
            TgTopBar(
                title,
                sub,
                status == ChatStatus.ONLINE && dmWith != null && conv.peerOnline,
                onBack,
                if (dmWith != null) { { openUser = dmWith } } else null,
                { ConversationAvatar(room, title, dmWith, conv) },
            ) {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Меню", tint = Tg.Title)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    if (dmWith != null) {
                        DropdownMenuItem(text = { Text("Профиль") }, onClick = { menuOpen = false; openUser = dmWith })
                    }
                    DropdownMenuItem(text = { Text("Правила чата") }, onClick = { menuOpen = false; showRulesInfo = true })
                }
            }

            // Закреплённое — тонкой полосой под шапкой.
            val pinned = conv.pinned
            if (pinned != null) {
                // In a DM either side may unpin. In a room only a moderator may, and a missing
                // ChatClient.me counts as not a moderator.
                val canUnpin = dmWith != null || (ChatClient.me?.isModerator == true)
                Surface(
                    color = Tg.Bar,
                    shadowElevation = 2.dp,
                ) {
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable {
                                // Scrolls only when the pinned message is among the loaded
                                // messages; indexOfFirst gives -1 otherwise, and the tap does
                                // nothing.
                                val idx = display.indexOfFirst { it.id == pinned.id }
                                if (idx >= 0) scope.launch { listState.animateScrollToItem(idx) }
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(previewOf(pinned), color = Tg.Title, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (canUnpin) {
                            // Sends pin with on = false. conv.pinned is then replaced by whatever
                            // message the reply carries.
                            IconButton(onClick = { pin(scope, conv, { err = it }, pinned, false) }) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        }
                    }
                }
            }

            Box(Modifier.weight(1f).fillMaxWidth()) {
                ChatBackdrop {
                    LazyColumn(
                        state = listState,
                        reverseLayout = true,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                    ) {
                        // Shown only when there is nothing to list and no page is loading, so the
                        // hint does not flash during the first load.
                        if (display.isEmpty() && !conv.loading) item { EmptyChatHint(room) }
                        // The optimistic and confirmed copies of a message share the clientId key,
                        // so a row keeps its identity when the server copy replaces the
                        // placeholder.
                        items(display, key = { it.clientId ?: "id${it.id}" }) { m ->
                            val itemKey = m.clientId ?: "id${m.id}"
                            AsyncMessage(
                                msg = m,
                                me = meId,
                                isRoom = room != null,
                                highlighted = highlight == itemKey,
                                onOpenHome = onOpenHome,
                                onOpenMap = onOpenMap,
                                onOpenAd = onOpenAd,
                                onNick = { if (it != meId) openUser = it },
                                onCopy = { s -> clipboard.setText(AnnotatedString(s)) },
                                onReact = { emoji -> react(scope, { err = it }, m, emoji) },
                                onPin = { pin(scope, conv, { err = it }, m, true) },
                                onReport = { reportMsg = m },
                                onDelete = { deleteMsg = m },
                                onImage = ViewImageAction(m, previewState),
                                onPress = { highlight = if (highlight == itemKey) null else itemKey },
                                onFile = OpenChatFile(ctx, errState),
                                onShowPoint = ShowOnMap(onOpenHome, m),
                                onSavePoint = SaveMarkerAction(ctx, m, errState),
                                onSaveTrack = SaveTrackAction(ctx, errState),
                                onRetry = RetryUpload,
                                onRemove = RemoveUpload,
                            )
                        }
                    }
                    // Shown away from the bottom with the unread count; index 0 is the newest
                    // message.
                    if (!nearNewest) {
                        ScrollDown(unread.intValue) {
                            scope.launch { listState.animateScrollToItem(0) }
                        }
                    }
                    // Errors and notices (a report sent) show for a while over the top of the feed.
                    err?.let { Box(Modifier.align(Alignment.TopCenter)) { TgServicePill(it) } }
                }
            }

            // Объявление, которым поделились, крепится к отправке только в ЛС с продавцом.
            val pendingAd = ChatShare.pendingAd
            // Elsewhere ad is null, so only a non-blank draft enables sending.
            val ad = if (pendingAd != null && dmWith != null && pendingAd.sellerId == dmWith) pendingAd else null
            Surface(
                color = Tg.Bar,
                shadowElevation = 6.dp,
            ) {
                Composer(
                    text = draft,
                    onTextChange = { draft = it },
                    canSend = draft.isNotBlank() || ad != null,
                    ad = ad,
                    onClearAd = { ChatShare.pendingAd = null },
                    onAttach = { showAttachSheet = true },
                    onSend = { sendWithAd(ad, { showRules = it }, room, dmWith, draft, { draft = it }) },
                )
            }
        }

        if (showAttachSheet) {
            ModalBottomSheet(onDismissRequest = { showAttachSheet = false }, containerColor = Tg.Bar) {
                Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
                    // Each option closes the sheet before launching its picker or dialog.
                    TextButton(onClick = {
                        showAttachSheet = false
                        mediaPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    }) { Text("Фото или видео") }
                    TextButton(onClick = {
                        showAttachSheet = false
                        filePicker.launch(arrayOf("*/*"))
                    }) { Text("Файл") }
                    TextButton(onClick = { showAttachSheet = false; showTrackPick = true }) { Text("Трек") }
                    TextButton(onClick = { showAttachSheet = false; showMapPick = true }) { Text("Карта") }
                }
            }
        }

        pendingPoint?.let { p ->
            val (lat, lon) = p
            AlertDialog(
                onDismissRequest = { pendingPoint = null; ChatShare.pendingPoint = null },
                confirmButton = {
                    TextButton(onClick = {
                        val caption = draft
                        val payload = buildJsonObject { put("lat", lat); put("lon", lon) }
                        val go = { send(room, dmWith, { showRules = it }, { draft = it }, "point", caption, payload) }
                        if (!go()) held = { go() }
                        pendingPoint = null; ChatShare.pendingPoint = null; draft = ""
                    }) { Text("Отправить") }
                },
                dismissButton = {
                    TextButton(onClick = { pendingPoint = null; ChatShare.pendingPoint = null }) { Text("Отмена") }
                },
                title = { Text("Отправка точки") },
                text = {
                    Column {
                        // Five decimals in the default locale, e.g. 55.7558 shows as 55.75580.
                        Text("%.5f, %.5f".format(lat, lon))
                        if (draft.isNotBlank()) Text(draft)
                    }
                },
                containerColor = Tg.Bar,
            )
        }

        if (showRules) {
            RulesDialog(
                {
                    // If acceptRules throws a ChatError, the error is shown and the dialog stays
                    // open. On success, held runs before the draft is sent. A pending ad is not
                    // sent here; it stays in ChatShare.pendingAd for the next send.
                    scope.launch {
                        try {
                            ChatClient.acceptRules()
                            showRules = false
                            // A share held back by the rules goes out first.
                            held?.invoke(); held = null
                            // после принятия — отправить набранное сообщение
                            if (draft.isNotBlank()) send(room, dmWith, { showRules = it }, { draft = it }, "text", draft)
                        } catch (e: ChatError) {
                            err = e.message
                        }
                    }
                },
                { showRules = false },
            )
        }

        if (showRulesInfo) {
            AlertDialog(
                onDismissRequest = { showRulesInfo = false },
                confirmButton = { TextButton(onClick = { showRulesInfo = false }) { Text("Понятно") } },
                title = { Text("Правила чата") },
                text = {
                    Text(
                        "• без матов, оскорблений и разжигания ненависти\n" +
                            "• без рекламы и спама\n" +
                            "• без противоправного и запрещённого контента\n\n" +
                            "Нарушение — бан.",
                    )
                },
                containerColor = Tg.Bar,
            )
        }

        if (showTrackPick) {
            TrackPicker({ showTrackPick = false }) { meta ->
                showTrackPick = false
                // Simplifies in passes with eps doubling before each pass (6, 12, 24 … 768) until
                // the track has at most 1000 points. Each pass works on the previous result. The
                // loop ends after the pass at 768 even if more than 1000 points remain.
                var pts = Tracks.points(ctx, meta.id)
                var eps = 3.0
                while (pts.size > 1000 && eps < 500.0) {
                    eps *= 2.0
                    pts = Tracks.simplify(pts, eps)
                }
                // A blank draft gives the track's own name as the caption.
                val caption = draft.ifBlank { meta.name }
                val payload = buildJsonObject {
                    put("name", meta.name)
                    // Points go out as an array of [lat, lon] pairs.
                    putJsonArray("points") {
                        for (p in pts) {
                            addJsonArray {
                                add(p.lat)
                                add(p.lon)
                            }
                        }
                    }
                }
                val go = { send(room, dmWith, { showRules = it }, { draft = it }, "track", caption, payload) }
                // The draft is cleared even when the send is held, since the caption was already
                // captured.
                if (!go()) held = { go() }
                draft = ""
            }
        }

        if (showMapPick) {
            MapPicker({ showMapPick = false }) { mapId, t ->
                showMapPick = false
                // The map's caption is the draft as it stands, which may be empty; send trims it.
                val text = draft
                val payload = buildJsonObject {
                    put("map_id", mapId)
                    put("title", t)
                }
                val go = { send(room, dmWith, { showRules = it }, { draft = it }, "map", text, payload) }
                if (!go()) held = { go() }
                draft = ""
            }
        }

        openUser?.let { uid ->
            UserSheet(uid, { openUser = null }) {
                // The sheet is closed before navigating to the DM.
                openUser = null
                onOpenDm(uid)
            }
        }

        reportMsg?.let { m ->
            ReportDialog(m, { reportMsg = null }) {
                // The dialog's result text, for example a sent-report notice, is shown through the
                // same timed pill as errors.
                err = it
                reportMsg = null
            }
        }

        deleteMsg?.let { m ->
            AlertDialog(
                onDismissRequest = { deleteMsg = null },
                confirmButton = {
                    TextButton(onClick = {
                        deleteMsg = null
                        scope.launch {
                            try {
                                // Only a failure is handled here; this code does not remove the
                                // message from conv.
                                ChatClient.request("delete", buildJsonObject { put("message_id", m.id) })
                            } catch (e: ChatError) {
                                err = e.message
                            }
                        }
                    }) { Text("Удалить") }
                },
                dismissButton = { TextButton(onClick = { deleteMsg = null }) { Text("Отмена") } },
                title = { Text("Удалить сообщение?") },
                text = {
                    Text(if (room != null) "Сообщение исчезнет у всех участников комнаты." else "Сообщение исчезнет у собеседника.")
                },
                containerColor = Tg.Bar,
            )
        }

        // Errors raised by the viewer go to the shared timed pill.
        preview?.let { m ->
            ImageViewer(m, { preview = null }) { err = it }
        }
    }

    companion object {
        /**
         * The rules check comes first, so neither the ad nor the text is queued until the rules
         * are accepted. An ad is queued with an empty text before the draft, then cleared from
         * ChatShare. For example, an ad plus "hi" yields an "ad" entry followed by a "text" entry,
         * and only the text send clears the draft.
         */
        private fun sendWithAd(
            pend: ChatShare.PendingAd?,
            onRules: (sel: Boolean) -> Unit,
            room: String?,
            dmWith: Int?,
            draft: String,
            onDraft: (str: String) -> Unit,
        ) {
            if (!ChatClient.rulesAccepted) {
                onRules(true)
                return
            }
            if (pend != null) {
                send(
                    room,
                    dmWith,
                    onRules,
                    onDraft,
                    "ad",
                    "",
                    buildJsonObject {
                        put("ad_id", pend.adId)
                        put("title", pend.title)
                        put("price", pend.price)
                        pend.photo?.let { put("photo", it) }
                    },
                )
                ChatShare.pendingAd = null
            }
            if (draft.isNotBlank()) {
                send(room, dmWith, onRules, onDraft, "text", draft)
            }
        }

        /**
         * Returns false and asks for the rules dialog when the rules are not accepted; otherwise
         * queues the trimmed text in Outbox and returns true. Only the "text" kind clears the
         * draft here; the point, track and map paths clear it themselves.
         */
        private fun send(
            room: String?,
            dmWith: Int?,
            onRules: (sel: Boolean) -> Unit,
            onDraft: (str: String) -> Unit,
            kind: String,
            text: String,
            payload: JsonObject? = null,
        ): Boolean {
            if (!ChatClient.rulesAccepted) {
                onRules(true)
                return false
            }
            Outbox.enqueue(room, dmWith, kind, text.trim(), payload)
            if (kind == "text") {
                onDraft("")
            }
            return true
        }

        /**
         * Requests the page before the oldest server message and merges it into conv.
         * conv.messages runs oldest first, which is why merged is reversed for the bottom-anchored
         * list, so the first positive id is the oldest confirmed message. With no confirmed
         * message it returns before setting the loading flag.
         */
        private fun loadOlder(
            conv: Conversation,
            status: ChatStatus,
            scope: CoroutineScope,
            room: String?,
            dmWith: Int?,
            onError: (str: String?) -> Unit,
        ) {
            val oldest = conv.messages.firstOrNull { it.id > 0 }?.id ?: return
            if (conv.loading || !conv.hasMore || status != ChatStatus.ONLINE) {
                return
            }
            // The loading flag keeps repeated atOldest triggers from sending overlapping requests.
            // It is cleared after the request however it ends.
            conv.loading = true
            scope.launch {
                try {
                    // A non-null room means the room history request; otherwise this is a DM and
                    // dmWith is the peer.
                    val r = if (room != null) {
                        ChatClient.request(
                            "room.history",
                            buildJsonObject {
                                put("room", room)
                                put("before", oldest)
                            },
                        )
                    } else {
                        ChatClient.request(
                            "dm.history",
                            buildJsonObject {
                                put("with", dmWith!!)
                                put("before", oldest)
                            },
                        )
                    }
                    // Each parsed message is upserted into conv. A page shorter than 50 ends
                    // paging: 50 keeps hasMore true, 37 sets it false.
                    val msgs = r.arr("messages").map { ChatMessage.parse(it.jsonObject) }
                    msgs.forEach { m -> conv.upsert(m) }
                    conv.hasMore = msgs.size >= 50
                } catch (e: ChatError) {
                    onError(e.message)
                } finally {
                    conv.loading = false
                }
            }
        }

        /**
         * Sets or clears a pin on the server. conv.pinned takes the reply's message, or null when
         * the reply has none. ChatError messages go to onError.
         */
        private fun pin(
            scope: CoroutineScope,
            conv: Conversation,
            onError: (str: String?) -> Unit,
            m: ChatMessage,
            on: Boolean,
        ) {
            scope.launch {
                try {
                    val r = ChatClient.request(
                        "pin",
                        buildJsonObject {
                            put("message_id", m.id)
                            put("on", on)
                        },
                    )
                    conv.pinned = r.obj("message")?.let { ChatMessage.parse(it) }
                } catch (e: ChatError) {
                    onError(e.message)
                }
            }
        }

        /**
         * Placeholders with id 0 or less are skipped because they do not exist on the server yet.
         * The reactions in the reply replace the message's reactions in ChatStore.
         */
        private fun react(scope: CoroutineScope, onError: (str: String?) -> Unit, m: ChatMessage, emoji: String) {
            if (m.id <= 0) {
                return
            }
            scope.launch {
                try {
                    val r = ChatClient.request(
                        "react",
                        buildJsonObject {
                            put("message_id", m.id)
                            put("emoji", emoji)
                        },
                    )
                    ChatStore.updateMessage(m.id) { x ->
                        x.copy(reactions = ChatMessage.parseReactions(r["reactions"]))
                    }
                } catch (e: ChatError) {
                    onError(e.message)
                }
            }
        }

        /**
         * A null uri, as from a cancelled picker, does nothing. Before the rules are accepted, the
         * pick is held as a closure that calls this function again with the same uri and draft.
         * The draft is cleared at once, so the draft send after acceptance does not send the same
         * text a second time.
         */
        private fun onPickedFile(
            ctx: Context,
            scope: CoroutineScope,
            room: String?,
            dmWith: Int?,
            draft: String,
            onHold: (() -> Unit) -> Unit,
            onDraft: (str: String) -> Unit,
            onError: (str: String?) -> Unit,
            uri: Uri?,
            image: Boolean,
        ) {
            if (uri != null) {
                if (!ChatClient.rulesAccepted) {
                    // The pick is kept, with the draft as its caption, and sent once the rules are accepted.
                    onHold { onPickedFile(ctx, scope, room, dmWith, draft, onHold, onDraft, onError, uri, image) }
                    onDraft("")
                } else {
                    // The trimmed draft becomes the file caption. The draft is cleared only when
                    // ChatFiles.send reports no error, so a failed pick keeps the text. Copying and
                    // re-encoding run off the main thread; a video from the gallery goes as a file.
                    scope.launch {
                        val error = withContext(Dispatchers.IO) {
                            // Counts as a photo only when it came from the media picker and the
                            // resolver reports an image/ type; a video or a null type gives false.
                            val photo = image && ctx.contentResolver.getType(uri)?.startsWith("image/") == true
                            ChatFiles.send(ctx, uri, photo, room, dmWith, draft.trim())
                        }
                        // A non-null result is the error text, and the draft is kept in that case.
                        if (error != null) onError(error) else onDraft("")
                    }
                }
            }
        }
    }
}
