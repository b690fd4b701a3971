/*
 * Builds the profile screen in the oak skin. It shows a sign-in form while no user is signed in, a
 * grouped account menu once one is, and a set of actions shown to everyone below either branch.
 * Sign-in state is read and written through Session.signedIn, so the branch switches whenever that
 * shared state changes. Signing in calls session.login in a coroutine, and signing out clears
 * session and chat data in the background. The helpers below draw the repeated pieces and take
 * their colours from LocalSkin, which ProfileScreen provides through Skinned(oakSkin).
 */
package ru.melvelix.app.presentation

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.ExitToApp
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.melvelix.app.chat.ChatClient
import ru.melvelix.app.chat.ChatStore
import ru.melvelix.app.chat.Outbox
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.data.Markers
import ru.melvelix.app.data.Session
import ru.melvelix.app.data.Tracks
import ru.melvelix.app.osm.OsmPack

/**
 * Used both as the page opened in a browser and inside the shared text, so changing it changes
 * both.
 */
private const val SITE = "https://oldmaps.example"

@Composable
fun ProfileScreen(
    onOpenNews: () -> Unit = {}, onOpenSupport: () -> Unit = {},
    onOpenMarkers: () -> Unit = {}, onOpenGallery: () -> Unit = {}, onOpenDownloaded: () -> Unit = {},
    onOpenScan: () -> Unit = {}, onOpenAbout: () -> Unit = {}, onOpenTracker: () -> Unit = {},
    onOpenResources: () -> Unit = {}, onOpenOsmPack: () -> Unit = {},
    onOpenPersonal: () -> Unit = {}, onOpenMyAds: () -> Unit = {}, onOpenCoins: () -> Unit = {},
) {
  Skinned(oakSkin) {
    val skin = LocalSkin.current
    val ctx = LocalContext.current
    // Remembered so that recompositions reuse the same Session object instead of calling
    // Session.get again.
    val session = remember { Session.get(ctx) }
    val scope = rememberCoroutineScope()

    // Follows Session.signedIn, so a login or logout done elsewhere shows here at once.
    var logged by Session.signedIn
    // The form fields, reset hint, message and busy flag are held with remember, so they survive
    // recomposition but start over when the screen leaves composition.
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var resetting by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // These counts are read once, on first composition, and keep those values while the screen
    // stays composed. customPhotos counts only markers whose photo is neither null nor blank.
    val savedPublic = remember { Markers.all(ctx).size }
    val customPhotos = remember { Markers.all(ctx).count { !it.photo.isNullOrBlank() } }
    val myTracks = remember { Tracks.all(ctx).size }

    // Any failure to start the activity, such as no app that can open the link, is caught and
    // ignored without a message.
    fun openSite() {
      runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SITE))) }
    }

    // The plain-text send intent is wrapped in a chooser, so the user picks the target app on
    // every share.
    fun shareApp() {
      val intent = Intent(Intent.ACTION_SEND)
      intent.type = "text/plain"
      intent.putExtra(Intent.EXTRA_TEXT, "КАРТОВЕДЪ — старинные карты России бесплатно и офлайн: $SITE")
      runCatching { ctx.startActivity(Intent.createChooser(intent, "Поделиться")) }
    }

    ScreenBackdrop {
      Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
          .padding(horizontal = 14.dp, vertical = 8.dp)
      ) {
        Text("КАРТОВЕДЪ", fontFamily = ustavFamily, fontSize = 22.sp, letterSpacing = 4.sp,
          color = skin.gold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Text("Профиль", fontFamily = ustavFamily, fontSize = 13.sp, letterSpacing = 2.sp,
          color = skin.onSurfaceDim, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))

        if (!logged) {
          // ===== ВХОД =====
          Text("Вход", fontFamily = ustavFamily, fontSize = 18.sp, letterSpacing = 2.sp,
            color = skin.gold, modifier = Modifier.padding(vertical = 6.dp))
          Field(login, { login = it }, "Email или телефон", KeyboardType.Text)
          Spacer(Modifier.height(8.dp))
          Field(password, { password = it }, "Пароль", KeyboardType.Password, isPassword = true)
          // Disabled while a login is in flight. A tap sets resetting, which swaps the link text
          // for a hint, and opens the site. resetting stays true until logout clears it.
          Box(
            Modifier.fillMaxWidth().clickable(enabled = !busy) {
              resetting = true
              openSite()
            }.padding(vertical = 6.dp, horizontal = 4.dp),
            contentAlignment = Alignment.CenterEnd
          ) {
            Text(if (resetting) "Восстановление пароля — на сайте" else "Забыли пароль?",
              color = skin.gold, fontSize = 13.sp, fontFamily = ustavFamily)
          }
          // While busy, the label becomes "..." and the early return below drops repeated taps,
          // since GoldButton has no enabled flag of its own.
          GoldButton(if (busy) "..." else "Войти") {
            if (busy) return@GoldButton
            // Only the login is trimmed before sending; the password goes as typed. Either field
            // being blank stops here with a prompt.
            if (login.isBlank() || password.isBlank()) { msg = "Заполни поля"; return@GoldButton }
            busy = true; msg = null
            // busy is cleared before the result is checked, so the button works again after
            // success or failure. On failure the exception message is shown, or a fixed fallback
            // when it is null.
            scope.launch {
              val r = session.login(login.trim(), password)
              busy = false
              // Writing logged sets the shared Session.signedIn, which switches this screen to the
              // menu branch.
              r.onSuccess { logged = true; msg = null }
                .onFailure { msg = it.message ?: "Ошибка входа" }
            }
          }
          Text("Зарегистрируйтесь на сайте, чтобы редактировать метки\n(пока только просмотр и поиск — публикация станет доступна скоро)",
            color = skin.onSurfaceDim, fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp))
        } else {
          // ===== ЛИЧНЫЙ КАБИНЕТ (после входа) =====
          MenuGroup("Аккаунт") { ProfileScreenPersonalItem(onOpenPersonal).invoke(this) }
          MenuGroup("Данные и треки") {
            // The three counts computed above are passed in along with ctx and the navigation
            // callbacks.
            ProfileScreenMenuItems(onOpenMyAds, savedPublic, onOpenMarkers, customPhotos, onOpenGallery,
              myTracks, onOpenTracker, ctx, onOpenDownloaded).invoke(this)
            MenuDivider()
            ProfileScreenCoinsItem(onOpenCoins).invoke(this)
          }
          // OsmPack.installed is queried again each time this group recomposes, unlike the counts
          // above.
          MenuGroup("Инструменты") { ProfileScreenOfflineItems(OsmPack.installed(ctx), onOpenOsmPack, onOpenScan).invoke(this) }
          MenuGroup("Публикации") { ProfileScreenInfoItems(onOpenNews, onOpenResources, onOpenAbout, onOpenSupport).invoke(this) }
          MenuGroup("Управление профилем") {
            // Only shows a placeholder message; it does not open any screen.
            MenuItem(Icons.Outlined.Notifications, "Уведомления", null) { msg = "Скоро" }
            MenuDivider()
            MenuItem(Icons.Outlined.ExitToApp, "Выйти из профиля", null) {
              // Logout runs in the background, but the UI switches to the login form at once
              // without waiting. The typed credentials and the reset hint are cleared so they do
              // not reappear on that form.
              // The chat forgets this user too: its token and profile, conversations, cache and queue.
              scope.launch { session.logout(); ChatClient.init(ctx); ChatClient.reset(); ChatStore.clearAll(); Outbox.clearAll() }
              logged = false
              login = ""; password = ""; resetting = false; msg = null
            }
          }
        }
        // Shown under whichever branch is active, so both login errors and menu notices appear in
        // the same place.
        msg?.let {
          Text(it, color = skin.onSurfaceDim, fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp))
        }

        // полезные действия «Предложить» и «Клянчить» — доступны всем
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // Both actions call the same onOpenSupport callback.
          SmallAction(Icons.Outlined.AddCircle, "Предложить", Modifier.weight(1f)) { onOpenSupport() }
          SmallAction(Icons.Outlined.Favorite, "Клянчить", Modifier.weight(1f)) { onOpenSupport() }
        }
        Text("ОБО ВСЁМ·О СЕБЕ:", fontFamily = ustavFamily, fontSize = 12.sp,
          letterSpacing = 2.sp, color = skin.gold,
          modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
        SmallAction(Icons.Outlined.MenuBook, "О программе", Modifier.fillMaxWidth()) { onOpenAbout() }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          SmallAction(Icons.Outlined.Home, "Сайт", Modifier.weight(1f)) { openSite() }
          SmallAction(Icons.Outlined.Share, "Поделиться", Modifier.weight(1f)) { shareApp() }
        }
      }
    }
  }
}

/**
 * Draws an uppercase caption above a rounded, gold-bordered panel. The content runs in that
 * panel's ColumnScope, so items stack vertically and can use column modifiers.
 */
@Composable
private fun MenuGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
  val skin = LocalSkin.current
  Text(title.uppercase(), fontFamily = ustavFamily, fontSize = 11.sp, letterSpacing = 2.sp,
    color = skin.gold.copy(alpha = 0.85f),
    modifier = Modifier.padding(start = 6.dp, top = 14.dp, bottom = 6.dp))
  Column(
    Modifier.fillMaxWidth()
      .background(skin.panel, RoundedCornerShape(12.dp))
      .border(1.dp, skin.gold.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
      .padding(vertical = 2.dp)
  ) { content() }
}

/**
 * The whole row is the touch target. The badge pill is drawn only when badge is non-null, and a
 * chevron always closes the row. Example: a badge of "3" gives icon, title, pill "3", then the
 * chevron.
 */
@Composable
internal fun MenuItem(icon: ImageVector, title: String, badge: String?, onClick: () -> Unit) {
  val skin = LocalSkin.current
  Row(
    Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 12.dp, vertical = 9.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The 30 dp circle, together with the 12 dp row padding and the 12 dp spacer, sets where the
    // title starts, which MenuDivider matches.
    Box(
      Modifier.size(30.dp).background(skin.gold.copy(alpha = 0.16f), CircleShape),
      contentAlignment = Alignment.Center
    ) {
      Icon(icon, null, Modifier.size(17.dp), tint = skin.gold)
    }
    Spacer(Modifier.width(12.dp))
    Text(title, modifier = Modifier.weight(1f), color = skin.onSurface, fontSize = 15.sp, fontFamily = ustavFamily)
    if (badge != null) {
      Text(badge,
        modifier = Modifier.background(skin.gold, RoundedCornerShape(9.dp)).padding(horizontal = 7.dp, vertical = 1.dp),
        color = skin.backdropBottom, fontSize = 12.sp, fontFamily = ustavFamily)
      Spacer(Modifier.width(8.dp))
    }
    Text("›", color = skin.gold.copy(alpha = 0.8f), fontSize = 20.sp)
  }
}

/**
 * The 54 dp start inset equals 12 dp row padding plus the 30 dp icon circle plus the 12 dp spacer.
 * This makes the line start under the item titles instead of under the icons.
 */
@Composable
internal fun MenuDivider() {
  val skin = LocalSkin.current
  Box(Modifier.fillMaxWidth().padding(start = 54.dp, end = 12.dp).height(1.dp).background(skin.gold.copy(alpha = 0.14f)))
}

/**
 * The caller's modifier comes first, so a weight or fillMaxWidth set by the caller sizes the
 * bordered area. Padding comes after clickable, so the padded area also responds to taps.
 */
@Composable
private fun SmallAction(icon: ImageVector, title: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
  val skin = LocalSkin.current
  Row(
    modifier.border(1.dp, skin.gold.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
      .clickable { onClick() }.padding(vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center
  ) {
    Icon(icon, null, Modifier.size(18.dp), tint = skin.gold)
    Spacer(Modifier.width(8.dp))
    Text(title, color = skin.gold, fontSize = 14.sp, fontFamily = ustavFamily)
  }
}

/**
 * Single-line field with skin colours. When isPassword is set, the text is masked and the given
 * keyboard type only changes the on-screen keyboard.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, keyboard: KeyboardType,
                  isPassword: Boolean = false) {
  val skin = LocalSkin.current
  OutlinedTextField(
    value = value, onValueChange = onChange,
    modifier = Modifier.fillMaxWidth(), label = { Text(label, color = skin.onSurfaceDim) },
    singleLine = true,
    visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
    keyboardOptions = KeyboardOptions(keyboardType = keyboard),
    colors = OutlinedTextFieldDefaults.colors(
      focusedTextColor = skin.onSurface, unfocusedTextColor = skin.onSurface,
      cursorColor = skin.gold, focusedBorderColor = skin.gold, unfocusedBorderColor = skin.goldShadow
    ))
}

/**
 * A full-width gold button whose text uses the backdrop colour for contrast. It is always enabled,
 * so callers must ignore taps themselves when needed.
 */
@Composable
private fun GoldButton(text: String, onClick: () -> Unit) {
  val skin = LocalSkin.current
  val colors = ButtonDefaults.buttonColors(containerColor = skin.gold, contentColor = skin.backdropBottom)
  val shape = RoundedCornerShape(4.dp)
  Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = shape, colors = colors) {
    Text(text, fontFamily = ustavFamily, fontSize = 16.sp)
  }
}
