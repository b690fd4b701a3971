/*
 * Shows a news screen that loads items once from the app server and renders the result inside the
 * oak skin. On first composition a LaunchedEffect calls NewsRepository.fetch and stores either the
 * list or an error message in remembered state. That state then selects one of four views below
 * the back button and title: a spinner, an error line, an empty-list note, or a scrolling list of
 * gold cards. Skinned(oakSkin) wraps the whole tree so that localSkin.current supplies the colors
 * used throughout.
 */
package ru.melvelix.app.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.NewsItem

@Composable
fun NewsScreen(onBack: () -> Unit) {
    Skinned(oakSkin) {
        val skin = localSkin.current
        // A null list means nothing has loaded yet; together with a null error this is the loading
        // state.
        var items by remember { mutableStateOf<List<NewsItem>?>(null) }
        // Only whether this is null is read below, since the screen shows a fixed error line;
        // message falls back to toString when the exception has none.
        var error by remember { mutableStateOf<String?>(null) }
        // The Unit key runs the load once per entry into composition and not on recomposition; on
        // failure items stays null and error is set instead.
        LaunchedEffect(Unit) {
            try { items = NewsRepository.fetch() } catch (e: Exception) { error = e.message ?: e.toString() }
        }
        ScreenBackdrop {
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                TextButton(onClick = onBack) {
                    Text(
                        "Назад",
                        color = skin.gold,
                        fontSize = 14.sp,
                        fontFamily = poluustavFamily,
                    )
                }
                Text(
                    "ℝ Кэдры ז",
                    color = skin.gold,
                    fontSize = 22.sp,
                    fontFamily = ustavFamily,
                )
                Spacer(Modifier.height(8.dp))
                // Branch order matters: with items null and error set, the first branch fails and
                // the second wins; with items set to an empty list, the third wins.
                when {
                    items == null && error == null -> {
                        Box(Modifier.fillMaxWidth().padding(vertical = 60.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = skin.gold)
                        }
                    }

                    error != null -> {
                        Text(
                            "Ошибка загрузки новостей",
                            color = skin.wheat,
                            fontSize = 14.sp,
                            fontFamily = ustavFamily,
                        )
                    }

                    // The safe call with == true turns a null list into false rather than a
                    // nullable Boolean.
                    items?.isEmpty() == true -> {
                        Text(
                            "Кэдры пока не привезли новостей.",
                            color = skin.onSurfaceDim,
                            fontSize = 14.sp,
                            fontFamily = poluustavFamily,
                        )
                    }

                    else -> {
                        LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            contentPadding = PaddingValues(vertical = 8.dp),
                        ) {
                            // The !! cannot fail here: a null list with a null error stops at the
                            // first branch, and a null list with an error stops at the second, so
                            // this branch only sees a non-null list.
                            items(items!!) { item ->
                                GoldCard(skin = skin) {
                                    Text(
                                        item.title,
                                        color = skin.gold,
                                        fontSize = 17.sp,
                                        fontFamily = ustavFamily,
                                    )
                                    // A blank date is skipped entirely, so the card leaves no
                                    // empty line.
                                    if (item.date.isNotBlank()) {
                                        Text(
                                            item.date,
                                            color = skin.onSurfaceDim,
                                            fontSize = 11.sp,
                                            fontFamily = poluustavFamily,
                                        )
                                    }
                                    // The spacer sits inside the check so that a blank body leaves
                                    // no trailing gap under the title.
                                    if (item.body.isNotBlank()) {
                                        Spacer(Modifier.height(6.dp))
                                        Text(
                                            item.body,
                                            color = skin.onSurface,
                                            fontSize = 14.sp,
                                            fontFamily = poluustavFamily,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Новости с сервера приложения ([Api.news]). */
internal object NewsRepository {
    /**
     * Exceptions from the network call are not caught here; they propagate to the LaunchedEffect
     * in NewsScreen, which records them as the error.
     */
    suspend fun fetch(): List<NewsItem> = Api.news().news
}
