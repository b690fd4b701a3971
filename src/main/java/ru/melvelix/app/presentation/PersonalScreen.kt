package ru.melvelix.app.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.MeResponse
import ru.melvelix.app.data.Session

@Composable
fun PersonalScreen(onBack: () -> Unit) = Skinned(oakSkin) {
  val skin = LocalSkin.current
  val ctx = LocalContext.current
  val session = remember { Session.get(ctx) }
  val scope = rememberCoroutineScope()

  var me by remember { mutableStateOf<MeResponse?>(null) }
  var error by remember { mutableStateOf<String?>(null) }
  // Starts from the cached session nickname, or empty if none.
  var nick by remember { mutableStateOf(session.nickname ?: "") }
  var saving by remember { mutableStateOf(false) }
  // First is true for success, false for an error.
  var msg by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

  LaunchedEffect(Unit) {
    // Runs once when the screen enters composition; the server's nickname then replaces whatever
    // the cached value showed.
    loadProfile(session, onProfile = { me = it; nick = it.nickname }, onError = { error = it })
  }

  fun save() {
    // Ignores taps while a request is in flight, so repeated presses never send parallel nickname
    // updates.
    if (saving) return
    saving = true; msg = null
    scope.launch {
      try {
        val r = Api.setNickname(nick.trim())
        if (r.ok) {
          me = r; nick = r.nickname; session.nickname = r.nickname
          msg = true to "Никнейм сохранён"
        } else {
          msg = false to (r.error ?: "Не удалось сохранить")
        }
      } catch (_: Exception) { msg = false to "Нет связи с сервером" }
      // Runs after both success and failure, re-enabling save.
      saving = false
    }
  }

  ScreenBackdrop {
    personalScreenBody(skin, onBack, session, me, nick, msg, saving, error, ::save)
  }
}
