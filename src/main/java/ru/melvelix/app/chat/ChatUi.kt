/*
 * Holds the chat's shared Compose pieces: the top bar, avatars, list rows, the composer, the
 * pickers and dialogs, and the message bubble used in both room and direct-message feeds. Most
 * pieces take plain values and callbacks and leave state to their callers. The participant sheet
 * and the image viewer keep their own short-lived state and talk to ChatClient directly. previewOf
 * turns a message into one line for list rows and bubble captions, and fmtListTime formats row
 * times. AsyncMessage ties the rest together: it reads ChatFiles.progress for transfer bars and
 * the current user for moderator actions, and it opens its action menu through the caller's
 * highlighted flag.
 */
package ru.melvelix.app.chat

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.melvelix.app.data.MapStore
import ru.melvelix.app.data.TrackMeta
import ru.melvelix.app.data.Tracks

/** The chat's top bar: back, avatar, title with its status line, and the screen's actions. */
@Composable
fun TgTopBar(
    title: String,
    subtitle: String,
    onlineDot: Boolean,
    onBack: (() -> Unit)?,
    onTitleClick: (() -> Unit)?,
    avatar: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().height(Tg.TopBarHeight).background(Tg.Bar).padding(end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a back button, a 16 dp spacer keeps the avatar off the edge.
        if (onBack != null) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Tg.Title) }
        } else Spacer(Modifier.width(16.dp))
        avatar()
        // The clickable modifier is added only when a title action is given, so without one the
        // title block is not a tap target.
        Column(
            Modifier.weight(1f).padding(start = 10.dp)
                .then(if (onTitleClick != null) Modifier.clickable { onTitleClick() } else Modifier),
        ) {
            Text(title, color = Tg.Title, fontSize = 18.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle takes the online colour only when onlineDot is set.
            Text(subtitle, color = if (onlineDot) Tg.Online else Tg.Dim, fontSize = 13.sp, maxLines = 1)
        }
        // Actions sit after the weighted title column, so they keep their own width and the title
        // gives way and ellipsises.
        actions()
    }
}

/** A round avatar: the colour pair of [colorId], the name's first letter or [icon], and an online dot. */
@Composable
fun TgAvatar(name: String, colorId: Int, size: Dp, online: Boolean = false, ring: Color? = null, icon: ImageVector? = null) {
    Box(Modifier.size(size)) {
        // Example: a 40 dp avatar shows its letter at 16.8 sp (0.42 of the size), or an icon of 20
        // dp (half the size). An icon, when given, replaces the letter.
        Box(Modifier.fillMaxSize().clip(CircleShape).background(Tg.avatarGradient(colorId)), contentAlignment = Alignment.Center) {
            if (icon != null) Icon(icon, null, tint = Color.White, modifier = Modifier.size(size * 0.5f))
            else Text(name.take(1).uppercase(), color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Medium)
        }
        // The dot is 0.28 of the size (11.2 dp for 40 dp) and sits at the bottom-right corner. Its
        // border defaults to the list background, so on that background it looks cut out of the
        // circle.
        if (online) {
            Box(
                Modifier.align(Alignment.BottomEnd).size(size * 0.28f).clip(CircleShape).background(Tg.Online)
                    .border(2.dp, ring ?: Tg.ListBg, CircleShape),
            )
        }
    }
}

/** A centred service note in the feed (day, empty chat). */
@Composable
fun TgServicePill(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Tg.Title, fontSize = 14.sp,
            modifier = Modifier.background(Tg.ServiceBg, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 3.dp))
    }
}

/** A single-line field of the chat's sheets and dialogs. */
@Composable
fun TgField(value: String, onChange: (String) -> Unit, placeholder: String) {
    // Fills the width, and the border takes the accent colour only while focused.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), placeholder = { Text(placeholder, color = Tg.Dim) },
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Tg.Title, unfocusedTextColor = Tg.Title,
            focusedBorderColor = Tg.Accent, unfocusedBorderColor = Tg.Divider),
    )
}

/** One row of the home list: avatar, title, time, last message (with its sender) and the unread count. */
@Composable
fun ChatRow(avatar: @Composable () -> Unit, title: String, time: String, prefix: String?, preview: String, unread: Int,
            flag: Boolean, onClick: () -> Unit) {
    // The whole fixed-height row is the tap target.
    Row(
        Modifier.fillMaxWidth().height(Tg.RowHeight).clickable { onClick() }.padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        avatar()
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = Tg.Title, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(time, color = Tg.Dim, fontSize = 13.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When a prefix is given the line reads "prefix: preview", kept to one line and
                // ellipsised.
                Text(
                    (if (prefix != null) "$prefix: " else "") + preview, color = Tg.Dim, fontSize = 15.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                // A zero or negative count shows no badge.
                if (unread > 0) {
                    // A flagged row (a room) shows its count muted; direct messages show it in the accent.
                    Text(
                        unread.toString(), color = Tg.ListBg, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.background(if (flag) Tg.Dim else Tg.Accent, RoundedCornerShape(10.dp))
                            .padding(horizontal = 7.dp, vertical = 1.dp),
                    )
                }
            }
        }
    }
}

/** The avatar of a direct-message row of the home list. */
@Composable
fun ChatHomeRowAvatar(r: JsonObject) = TgAvatar(r.str("nick") ?: "", r.int("id"), Tg.ListAvatar)

/** Opens the direct messages of a home-list row. */
class ChatHomeRowOpen(private val onOpenDm: (JsonObject?) -> Unit, private val r: JsonObject) : () -> Unit {
    // Calling the object passes its stored row to the stored callback.
    override fun invoke() = onOpenDm(r)
}

/** The time of a list row: the hour today, the day this year, the date before. */
fun fmtListTime(ts: Double): String {
    // ts is in seconds since the epoch, as the multiplication by 1000 shows. Zero or negative
    // gives an empty time.
    if (ts <= 0) return ""
    val d = Date((ts * 1000).toLong())
    val now = Calendar.getInstance()
    val at = Calendar.getInstance().apply { time = d }
    // The year is checked before the day, since DAY_OF_YEAR alone would match the same date in
    // another year. Example: a message from today at 09:05 shows "09:05", one from earlier this
    // year shows the day and a short month name, and one from a past year uses dd.MM.yy. Both
    // calendars use the device's default time zone.
    val pattern = when {
        now.get(Calendar.YEAR) != at.get(Calendar.YEAR) -> "dd.MM.yy"
        now.get(Calendar.DAY_OF_YEAR) != at.get(Calendar.DAY_OF_YEAR) -> "d MMM"
        else -> "HH:mm"
    }
    // Month names come from the Russian locale.
    return SimpleDateFormat(pattern, Locale("ru")).format(d)
}

/** The button that takes the feed back to its newest message, with the count of unseen ones. */
@Composable
fun BoxScope.ScrollDown(unread: Int, onClick: () -> Unit) {
    // Aligned to the bottom-right of the caller's Box, which is why this needs the BoxScope
    // receiver.
    Box(Modifier.align(Alignment.BottomEnd).padding(12.dp)) {
        IconButton(onClick, Modifier.size(44.dp).background(Tg.Bar, CircleShape)) {
            Icon(Icons.Filled.KeyboardArrowDown, "К новым", tint = Tg.Title)
        }
        // The count badge sits on the button's top-right corner and is hidden at zero.
        if (unread > 0) Text(unread.toString(), color = Tg.ListBg, fontSize = 12.sp,
            modifier = Modifier.align(Alignment.TopEnd).background(Tg.Accent, CircleShape).padding(horizontal = 5.dp))
    }
}

/** The message field with attach and send, and the shared ad that goes with the next send. */
@Composable
fun Composer(text: String, onTextChange: (String) -> Unit, canSend: Boolean, ad: ChatShare.PendingAd?, onClearAd: () -> Unit,
             onAttach: () -> Unit, onSend: () -> Unit) {
    Column {
        // The ad strip appears only while an ad is pending. Its close button calls onClearAd,
        // which leaves the pending value to the caller.
        if (ad != null) {
            Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Campaign, null, tint = Tg.Accent, modifier = Modifier.size(22.dp))
                Text("Объявление: ${ad.title} · ${ad.price}", color = Tg.Title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(start = 10.dp))
                IconButton(onClearAd) { Icon(Icons.Filled.Close, "Убрать объявление", tint = Tg.Dim) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.Bottom) {
            IconButton(onAttach, Modifier.size(52.dp)) { Icon(Icons.Filled.AttachFile, "Прикрепить", tint = Tg.Dim) }
            // An edit that would make the text longer than 1000 characters is dropped whole rather
            // than cut, so a long paste leaves the field unchanged.
            TextField(
                text, { if (it.length <= 1000) onTextChange(it) }, Modifier.weight(1f), maxLines = 6,
                placeholder = { Text("Сообщение", color = Tg.Dim) },
                colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                    focusedTextColor = Tg.Title, unfocusedTextColor = Tg.Title, cursorColor = Tg.Accent,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
            )
            // canSend both disables the button and dims its icon.
            IconButton(onSend, Modifier.size(52.dp), enabled = canSend) {
                Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = if (canSend) Tg.Accent else Tg.Dim)
            }
        }
    }
}

/** The rules that must be accepted before the first message. */
@Composable
fun RulesDialog(onAccept: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onAccept) { Text("Принимаю") } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text("Правила чата") },
        text = {
            Text("Прежде чем писать, примите правила:\n• без матов, оскорблений и разжигания ненависти\n" +
                "• без рекламы и спама\n• без противоправного и запрещённого контента\n\nНарушение — бан.")
        },
        containerColor = Tg.Bar,
    )
}

/** The saved tracks, one to send. */
@Composable
fun TrackPicker(onDismiss: () -> Unit, onPick: (TrackMeta) -> Unit) {
    // The list is read from Tracks when this composes, and an empty one shows a note instead of
    // rows.
    val tracks = Tracks.all(LocalContext.current)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text("Трек") },
        text = {
            Column {
                if (tracks.isEmpty()) Text("Сохранённых треков нет")
                // Tapping a name hands the whole TrackMeta to onPick. Closing the dialog is left
                // to the caller.
                tracks.forEach { t -> Text(t.name, Modifier.fillMaxWidth().clickable { onPick(t) }.padding(vertical = 10.dp)) }
            }
        },
        containerColor = Tg.Bar,
    )
}

/** The downloaded maps, one to send. */
@Composable
fun MapPicker(onDismiss: () -> Unit, onPick: (Int, String) -> Unit) {
    val maps = MapStore.downloaded(LocalContext.current)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text("Карта") },
        text = {
            Column {
                if (maps.isEmpty()) Text("Скачанных карт нет")
                // A map is picked by its id together with its name, which are passed to onPick.
                maps.forEach { m -> Text(m.name, Modifier.fillMaxWidth().clickable { onPick(m.id, m.name) }.padding(vertical = 10.dp)) }
            }
        },
        containerColor = Tg.Bar,
    )
}

/** A participant's sheet: the profile that user.get gives, and the actions of [UserSheetColumn]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserSheet(uid: Int, onDismiss: () -> Unit, onWrite: () -> Unit) {
    // Each holder is remembered with uid as its key, so opening the sheet for another user starts
    // again from empty state.
    val user = remember(uid) { mutableStateOf<JsonObject?>(null) }
    val err = remember(uid) { mutableStateOf<String?>(null) }
    val reporting = remember(uid) { mutableStateOf(false) }
    val reason = remember(uid) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Fetches the profile once per uid. Only ChatError is caught; its message goes to err, and
    // user stays null.
    LaunchedEffect(uid) {
        try {
            user.value = ChatClient.request("user.get", buildJsonObject { put("id", uid) }).obj("user")
        } catch (e: ChatError) {
            err.value = e.message
        }
    }
    // The sheet is short: it opens whole, with its actions in view.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Tg.Bar) {
        // The state holders themselves are passed, not their values, so the column can read and
        // change them, the report flag and reason included.
        UserSheetColumn(uid, user, err, reporting, reason, scope, onWrite)
    }
}

/** A report on one message, with its reason. */
@Composable
fun ReportDialog(m: ChatMessage, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    // The reason lives as long as this dialog and is cut to 300 characters as it is typed.
    val reason = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Sending runs submitReport in this composable's scope, with the reason holder and onDone.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ scope.launch { submitReport(m, reason, onDone) } }) { Text("Отправить") } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text("Жалоба на сообщение") },
        text = { TgField(reason.value, { reason.value = it.take(300) }, "Причина жалобы") },
        containerColor = Tg.Bar,
        // Sized by the app, not the platform: a platform-width dialog window is measured at two widths on every pass,
        // each gives the field a new text layout, and on a screen wider than 320 dp the relayout never ends.
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}

/** A sent photo full screen, fetched with the chat token, pinch to zoom. */
@Composable
fun ImageViewer(m: ChatMessage, onDismiss: () -> Unit, onError: (String) -> Unit) {
    val ctx = LocalContext.current
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // A locally kept copy, when the payload names one, is shown instead of a server fetch.
    val local = m.payload?.str("local")
    // Otherwise Coil fetches the file's URL with the current chat token sent as a bearer header.
    val model = local ?: ImageRequest.Builder(ctx).data(ChatFiles.fileUrl(m.payload?.str("file_id") ?: ""))
        .addHeader("Authorization", "Bearer ${ChatClient.currentJwt()}").build()
    Dialog(onDismiss) {
        // Gestures write to scale and offset. The graphicsLayer block reads them, so zoom and pan
        // change only the drawn layer.
        Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { imageViewerGestures(scale, offset) }) {
            // A failed load is reported through onError with a fixed text.
            AsyncImage(
                model, m.payload?.str("name"), Modifier.fillMaxSize().graphicsLayer {
                    scaleX = scale.floatValue; scaleY = scale.floatValue
                    translationX = offset.value.x; translationY = offset.value.y
                },
                onError = { onError("Не удалось загрузить изображение") },
            )
            IconButton(onDismiss, Modifier.align(Alignment.TopEnd)) { Icon(Icons.Filled.Close, "Закрыть", tint = Color.White) }
        }
    }
}

/** One line that stands for a message: its text, or what it carries. */
fun previewOf(m: ChatMessage): String = when {
    // Hidden takes precedence over kind. A text message shows its text as it is, even when blank.
    m.hidden -> "Сообщение скрыто модератором"
    m.kind == "text" -> m.text
    else -> m.text.ifBlank {
        when (m.kind) {
            "file" -> m.payload?.str("name") ?: "Файл"
            "track" -> "Трек: " + (m.payload?.str("name") ?: "")
            "map" -> "Карта: " + (m.payload?.str("title") ?: "")
            "point" -> m.payload?.str("label") ?: "Точка на карте"
            "ad" -> "Объявление: " + (m.payload?.str("title") ?: "")
            else -> m.kind
        }
    }
}

/** A small action under what a message carries. */
@Composable
private fun BubbleAction(text: String, onClick: () -> Unit) =
    Text(text, color = Tg.Accent, fontSize = 14.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.clickable(onClick = onClick).padding(end = 14.dp, top = 4.dp, bottom = 2.dp))

/**
 * The quick reactions offered in the action menu, shown in this order.
 */
private val reactionChoices = listOf("👍", "❤️", "😂", "🔥", "😮")

/**
 * One message bubble: sender (in rooms), what it carries (a file to open, a photo to view, a point to show or save, a
 * track to save, a map or an ad to open) with its transfer's progress, time and marks, reactions, retry and cancel of
 * a failed send; a tap opens its actions (react, copy, pin, report, delete).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AsyncMessage(
    msg: ChatMessage,
    me: Int,
    isRoom: Boolean,
    highlighted: Boolean,
    onOpenHome: () -> Unit,
    onOpenMap: (Int) -> Unit,
    onOpenAd: (Int) -> Unit,
    onNick: (Int) -> Unit,
    onCopy: (String) -> Unit,
    onReact: (String) -> Unit,
    onPin: () -> Unit,
    onReport: () -> Unit,
    onDelete: () -> Unit,
    onImage: () -> Unit,
    onPress: () -> Unit,
    onFile: (String, String, String) -> Unit,
    onShowPoint: (Double, Double, String) -> Unit,
    onSavePoint: (Double, Double, String) -> Unit,
    onSaveTrack: (String, List<Pair<Double, Double>>) -> Unit,
    onRetry: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // Whether the message is the user's own decides its side, bubble colour, padding and ticks,
    // and whether reporting is offered.
    val mine = msg.senderId == me
    val moderator = ChatClient.me?.isModerator == true
    val p = msg.payload
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // In rooms, other people's messages get a tappable avatar on the left. Own messages and
        // direct messages get none.
        if (isRoom && !mine) {
            Box(Modifier.clickable { onNick(msg.senderId) }) { TgAvatar(msg.nick, msg.senderId, Tg.GroupAvatar) }
            Spacer(Modifier.width(6.dp))
        }
        Box {
            // A highlighted bubble takes a translucent accent instead of its usual colour. Tapping
            // calls onPress, and the caller's highlighted flag also opens the action menu below.
            Column(
                Modifier.widthIn(max = 290.dp)
                    .background(if (highlighted) Tg.Accent.copy(alpha = 0.35f) else if (mine) Tg.BubbleOut else Tg.BubbleIn,
                        TgBubbleShape(mine, true, true))
                    .clickable { onPress() }
                    .padding(start = if (mine) 10.dp else 16.dp, end = if (mine) 16.dp else 10.dp, top = 6.dp, bottom = 6.dp),
            ) {
                if (isRoom && !mine) {
                    Text(msg.nick, color = Tg.nickColor(msg.senderId), fontSize = 14.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickable { onNick(msg.senderId) })
                }
                when {
                    msg.hidden -> Text("Сообщение скрыто модератором", color = Tg.Dim, fontStyle = FontStyle.Italic)
                    // Branch order matters: a hidden message shows nothing else, and an image file
                    // is tested before the generic file branch.
                    msg.kind == "file" && p?.bool("image") == true ->
                        Text("🖼 " + (p.str("name") ?: "фото"), color = Tg.Accent, modifier = Modifier.clickable { onImage() })
                    // The file opens only when its payload has a file_id; the name and mime fall
                    // back to generic values.
                    msg.kind == "file" -> Text("📎 ${p?.str("name") ?: "файл"} · ${fmtSize(p?.long("size") ?: 0)}", color = Tg.Accent,
                        modifier = Modifier.clickable { p?.str("file_id")?.let { onFile(it, p.str("name") ?: "файл", p.str("mime") ?: "*/*") } })
                    // The text is blanked in the copy so that previewOf returns the kind's label.
                    // The message's own text is shown separately below. A missing map id reaches
                    // onOpenMap as 0.
                    msg.kind == "map" -> Text(previewOf(msg.copy(text = "")), color = Tg.Accent,
                        modifier = Modifier.clickable { onOpenMap(p?.int("map_id") ?: 0) })
                    // The price is appended after the label, and a missing ad id reaches onOpenAd
                    // as 0.
                    msg.kind == "ad" -> Text(previewOf(msg.copy(text = "")) + " · " + (p?.str("price") ?: ""), color = Tg.Accent,
                        modifier = Modifier.clickable { onOpenAd(p?.int("ad_id") ?: 0) })
                    msg.kind == "point" -> {
                        val lat = p?.dbl("lat") ?: 0.0
                        val lon = p?.dbl("lon") ?: 0.0
                        val label = p?.str("label") ?: ""
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale. Example: 10.5 and 20.25 labelled "Camp" give "📍 10.50000,
                        // 20.25000" with "Camp" on a second line.
                        Text("📍 %.5f, %.5f".format(Locale.US, lat, lon) + (if (label.isNotEmpty()) "\n$label" else ""), color = Tg.Accent,
                            modifier = Modifier.clickable { onShowPoint(lat, lon, label) })
                        // The actions are withheld while the message is still pending.
                        if (!msg.pending) Row {
                            BubbleAction("На карте") { onShowPoint(lat, lon, label) }
                            BubbleAction("В метки") { onSavePoint(lat, lon, label) }
                        }
                    }
                    msg.kind == "track" -> {
                        // Each point is an array whose first two entries are read as numbers and
                        // paired. Entries that are not arrays, or that hold fewer than two items,
                        // are skipped.
                        val pts = p?.arr("points").orEmpty().mapNotNull { e ->
                            (e as? JsonArray)?.takeIf { it.size >= 2 }?.let { it[0].jsonPrimitive.double to it[1].jsonPrimitive.double }
                        }
                        Text(previewOf(msg.copy(text = "")) + " · точек: ${pts.size}", color = Tg.Accent)
                        // Saving is offered only for a sent track with at least one point.
                        if (!msg.pending && pts.isNotEmpty()) BubbleAction("Сохранить трек") { onSaveTrack(p?.str("name") ?: "Трек из чата", pts) }
                    }
                    // Any other non-text kind shows only its label.
                    msg.kind != "text" -> Text(previewOf(msg.copy(text = "")), color = Tg.Accent)
                }
                // An upload or a download under way shows how far it has got.
                val transfer = ChatFiles.progress[if (msg.pending) msg.clientId ?: "" else p?.str("file_id") ?: ""]
                if (msg.kind == "file" && transfer != null) {
                    // The fraction is shown as a truncated percentage: 0.427 gives 42%.
                    Text((if (msg.pending) "загрузка " else "скачивание ") + "${(transfer * 100).toInt()}%", color = Tg.Dim, fontSize = 13.sp)
                    LinearProgressIndicator({ transfer }, Modifier.width(160.dp), color = Tg.Accent)
                }
                // The message text appears under what the message carries, for every kind, unless
                // the message is hidden.
                if (!msg.hidden && msg.text.isNotEmpty()) Text(msg.text, color = Tg.Title, fontSize = 16.sp)
                if (msg.error != null) {
                    Text("⚠ ${msg.error}", color = Tg.Red, fontSize = 13.sp)
                    // Retry and cancel need the client id, so a failed message without one shows
                    // only the error.
                    msg.clientId?.let { id ->
                        Row {
                            BubbleAction("Повторить") { onRetry(id) }
                            BubbleAction("Отменить") { onRemove(id) }
                        }
                    }
                }
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                    // Seconds are turned into milliseconds. Locale.ROOT keeps the format
                    // independent of the device locale, and a zero time shows nothing.
                    Text(if (msg.ts > 0) SimpleDateFormat("HH:mm", Locale.ROOT).format(Date((msg.ts * 1000).toLong())) else "",
                        color = if (mine) Tg.TimeOut else Tg.TimeIn, fontSize = 12.sp)
                    // Ticks appear on own direct messages, and in rooms only while an own message
                    // is pending.
                    if (mine && !isRoom || mine && msg.pending) {
                        // A clock until the server has it; one tick sent, two delivered, two in the accent read.
                        val (mark, what) = when {
                            msg.pending -> "🕓" to "ждёт отправки"
                            msg.read -> "✓✓" to "прочитано"
                            msg.delivered -> "✓✓" to "доставлено"
                            else -> "✓" to "отправлено"
                        }
                        // Only read ticks take the accent. The content description gives screen
                        // readers the state in words.
                        Text(" $mark", color = if (msg.read) Tg.Accent else Tg.TimeOut, fontSize = 12.sp,
                            modifier = Modifier.semantics { contentDescription = what })
                    }
                }
                if (msg.reactions.isNotEmpty()) {
                    // MessageReactionChips draws the chips inside a wrapping row, so many
                    // reactions flow onto further lines.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier.padding(top = 4.dp)) {
                        with(MessageReactionChips(msg, me, mine, onReact)) { Content() }
                    }
                }
            }
            // The menu opens only for the highlighted message with a positive id. Dismissing it,
            // and every action in it, calls onPress, so opening and closing both go through the
            // same callback.
            DropdownMenu(highlighted && msg.id > 0, onPress, containerColor = Tg.Bar) {
                Row(Modifier.padding(horizontal = 8.dp)) {
                    // Picking a reaction sends it and then closes the menu.
                    reactionChoices.forEach { e ->
                        Text(e, fontSize = 22.sp, modifier = Modifier.clickable { onReact(e); onPress() }.padding(6.dp))
                    }
                }
                // Copy is offered only when there is visible text.
                if (!msg.hidden && msg.text.isNotEmpty()) DropdownMenuItem({ Text("Копировать") }, { onCopy(msg.text); onPress() })
                // In a room only moderators pin and delete; in direct messages both sides may.
                if (!isRoom || moderator) {
                    DropdownMenuItem({ Text("Закрепить") }, { onPin(); onPress() })
                    DropdownMenuItem({ Text("Удалить", color = Tg.Red) }, { onDelete(); onPress() })
                }
                // Only other people's messages can be reported, never one's own.
                if (!mine) DropdownMenuItem({ Text("Пожаловаться") }, { onReport(); onPress() })
            }
        }
    }
}
