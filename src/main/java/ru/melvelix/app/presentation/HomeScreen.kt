package ru.melvelix.app.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import ru.melvelix.app.data.LastMap
import ru.melvelix.app.data.MapStore
import ru.melvelix.app.data.Session
import ru.melvelix.app.data.UserMaps

/**
 * «Главная» сразу открывает карту. Без входа карта открывается в режиме dojo;
 * иначе открываем последнюю открытую карту, если её файл ещё на устройстве,
 * либо карту по умолчанию.
 */
@Composable
fun HomeScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // Pair is (map id, user-made flag); a last map whose file is gone becomes null, so the default
    // map is used.
    val lastMap = remember {
        LastMap.get(context)?.takeIf { (id, user) ->
            if (user) UserMaps.file(context, id).exists()
            else MapStore.file(context, id).exists()
        }
    }

    when {
        // Checked first, so a remembered last map is ignored while signed out.
        !Session.signedIn.value -> MapViewerScreen(initialMapId = 0, isHome = true, onBack = onBack, isDojo = true)
        lastMap != null -> MapViewerScreen(
            initialMapId = lastMap.first,
            initialIsUser = lastMap.second,
            isHome = true,
            onBack = onBack,
        )
        else -> MapViewerScreen(initialMapId = 0, isHome = true, onBack = onBack)
    }
}
