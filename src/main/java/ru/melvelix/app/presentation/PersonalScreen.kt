/*
 * Shows an account screen in the oak skin: once it appears it fetches the profile from the server,
 * then lets the user edit and save a nickname. PersonalScreen holds all of the state (profile,
 * load error, nickname draft, saving flag and result message) and passes it with callbacks to
 * personalScreenBody, which only draws it. Both loadProfile and the save action write the server's
 * returned nickname into Session, so after each successful call the stored value matches the
 * server.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.SlavicHeader
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.MeResponse
import ru.melvelix.app.data.Session

@Composable
fun PersonalScreen(onBack: () -> Unit) = Skinned(oakSkin) {
  val skin = LocalSkin.current
  val ctx = LocalContext.current
  // remember keeps a single Session instance across recompositions instead of calling Session.get
  // on every redraw.
  val session = remember { Session.get(ctx) }
  val scope = rememberCoroutineScope()

  var me by remember { mutableStateOf<MeResponse?>(null) }
  var error by remember { mutableStateOf<String?>(null) }
  // The draft starts from the locally stored nickname, so the field is filled while loading; it is
  // replaced when the server profile arrives.
  var nick by remember { mutableStateOf(session.nickname ?: "") }
  var saving by remember { mutableStateOf(false) }
  // The first value marks success and the second is the text to show; success is drawn in gold and
  // failure in wheat.
  var msg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

  // The Unit key runs the load only once while the screen stays in composition.
  LaunchedEffect(Unit) {
    loadProfile(session, onProfile = { me = it; nick = it.nickname }, onError = { error = it })
  }

  fun save() {
    // Blocks repeat taps while a request is in flight, because the button itself stays enabled.
    if (saving) return
    saving = true; msg = null
    scope.launch {
      try {
        // Surrounding spaces are trimmed before sending, so "  ivan " goes out as "ivan".
        val r = Api.setNickname(nick.trim())
        if (r.ok) {
          // The response replaces the profile card as well as the draft, so the field shows
          // exactly what the server stored.
          me = r; nick = r.nickname; session.nickname = r.nickname
          msg = true to "Никнейм сохранён"
        } else {
          msg = false to (r.error ?: "Не удалось сохранить")
        }
      } catch (_: Exception) { msg = false to "Нет связи с сервером" }
      // Reached after success, a server refusal or a caught exception, so the button label returns
      // from "..." in each of those cases.
      saving = false
    }
  }

  ScreenBackdrop {
    // ::save refers to the local function, so the body triggers the guarded save without seeing
    // the scope or the state.
    personalScreenBody(skin, onBack, session, me, nick, { nick = it }, msg, saving, error, ::save)
  }
}

/** Профиль с сервера ([Api.me]); ник сервера заменяет сохранённый в [session]. */
internal suspend fun loadProfile(session: Session, onProfile: (MeResponse) -> Unit, onError: (String) -> Unit) {
  try {
    val r = Api.me()
    // On success the nickname is stored in the session before onProfile updates the screen state.
    if (r.ok) { session.nickname = r.nickname; onProfile(r) } else onError(r.error ?: "Не удалось загрузить профиль")
  } catch (_: Exception) { onError("Нет связи с сервером") }
}

/** Личные данные: сведения аккаунта и правка никнейма. */
@Composable
internal fun BoxScope.personalScreenBody(
  skin: MelvelixSkin, onBack: () -> Unit, session: Session, me: MeResponse?, nick: String,
  onNick: (String) -> Unit, msg: Pair<Boolean, String>?, saving: Boolean, error: String?, save: () -> Unit,
) {
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    SlavicHeader("Личные данные")
    Column(Modifier.padding(16.dp)) {
      Text("‹ Кабинет", color = skin.gold, fontFamily = poluustavFamily,
        modifier = Modifier.clickable { onBack() }.padding(bottom = 12.dp))
      GoldCard {
        // A loaded profile takes priority over an error, and the spinner shows only while neither
        // is set.
        when {
          me != null -> {
            Text(me.email, color = skin.onSurface, fontFamily = poluustavFamily, fontSize = 15.sp)
            if (me.name.isNotBlank()) Text(me.name, color = skin.onSurface, fontFamily = poluustavFamily)
            Text("ID ${me.id} · с ${me.created_at}", color = skin.onSurfaceDim, fontFamily = poluustavFamily, fontSize = 12.sp)
          }
          // A load error appears only while no profile exists, so a successful save still fills
          // the card.
          error != null -> Text(error, color = skin.wheat, fontFamily = ustavFamily, fontSize = 14.sp)
          else -> CircularProgressIndicator(color = skin.gold)
        }
      }
      Spacer(Modifier.height(14.dp))
      // The field is controlled: each edit goes through onNick into PersonalScreen's state and
      // comes back as nick.
      OutlinedTextField(
        value = nick, onValueChange = onNick, singleLine = true, modifier = Modifier.fillMaxWidth(),
        label = { Text("Никнейм", color = skin.onSurfaceDim) },
        colors = OutlinedTextFieldDefaults.colors(
          focusedTextColor = skin.onSurface, unfocusedTextColor = skin.onSurface,
          cursorColor = skin.gold, focusedBorderColor = skin.gold, unfocusedBorderColor = skin.goldShadow))
      Spacer(Modifier.height(8.dp))
      Button(onClick = save, modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(containerColor = skin.gold, contentColor = skin.backdropBottom)) {
        Text(if (saving) "..." else "Сохранить", fontFamily = ustavFamily, fontSize = 16.sp)
      }
      // The pair is split into its success flag and text; nothing is drawn while msg is null,
      // which save sets at the start of each attempt.
      msg?.let { (ok, text) ->
        Text(text, color = if (ok) skin.gold else skin.wheat, fontFamily = poluustavFamily,
          modifier = Modifier.padding(top = 8.dp))
      }
    }
  }
}
