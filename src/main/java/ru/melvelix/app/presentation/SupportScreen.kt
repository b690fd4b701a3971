/*
 * Renders the "support the project" screen: a header, a back link, a description card, a
 * card-number card and a closing thank-you line. Four remembered states start with built-in text,
 * and one background call to Api.support() overwrites all four when it succeeds. Because the
 * layout reads these states, the update recomposes the header and cards with the fetched values.
 * Tapping the card number passes its current value to copy, which puts it on the clipboard and
 * shows a toast.
 */
package ru.melvelix.app.presentation

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.SlavicHeader
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.data.Api

/**
 * Экран «Поддержать проект»: описание проекта и реквизиты карты для перевода.
 */
@Composable
fun SupportScreen(onBack: () -> Unit) {
    // Everything below sits inside this block, so skin is read from LocalSkin within it and takes
    // whatever Skinned sets up around its content.
    Skinned(oakSkin) {
        val skin = LocalSkin.current
        // The context is captured here during composition because copy runs later from a click
        // callback, where LocalContext cannot be read.
        val ctx = LocalContext.current
        // remember keeps these values across recompositions. They start with the built-in strings,
        // which Api.support() replaces once it answers.
        val support = remember {
            mutableStateOf("Поддержать проект")
        }
        val supportText = remember {
            mutableStateOf(
                "КАРТОВЕДЪ — общественный, народный проект. " +
                    "Он создаётся и раздаётся бесплатно. На содержание " +
                    "серверов и дальнейшую разработку можно помочь " +
                    "переводом на карту."
            )
        }
        val cardLabel = remember { mutableStateOf("2200 0000 0000 0000") }
        val cardCaption = remember { mutableStateOf("БАНК УБРиР") }

        // Keyed on Unit, the effect runs once when the screen enters composition, not on each
        // recomposition. Leaving and re-entering the screen starts the request again.
        LaunchedEffect(Unit) {
            // Any exception from the request is swallowed, so on failure the built-in defaults
            // stay on screen and no error is shown.
            runCatching { Api.support() }.onSuccess {
                // All four states are set from one response, so title, text, card number and
                // caption always come from the same answer.
                support.value = it.title; supportText.value = it.body
                cardLabel.value = it.card; cardCaption.value = it.bank
            }
        }

        ScreenBackdrop {
            // The column fills the screen and scrolls vertically, so long fetched text stays
            // reachable on short displays.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
                // The header reads the title state, so it switches from the default title to the
                // fetched one without further code.
                SlavicHeader(support.value)

                Column(Modifier.padding(16.dp)) {
                    // Кнопка назад.
                    Text(
                        text = "‹ Кабинет",
                        color = skin.gold,
                        fontFamily = poluustavFamily,
                        modifier = Modifier
                            .clickable(onClick = onBack)
                            .padding(bottom = 12.dp)
                    )

                    GoldCard {
                        Text(
                            supportText.value,
                            color = skin.onSurfaceDim,
                            fontFamily = poluustavFamily
                        )
                    }

                    Spacer(Modifier.height(14.dp))

                    GoldCard {
                        // Нажатие на номер копирует его в буфер обмена.
                        Text(
                            cardLabel.value,
                            color = skin.gold,
                            fontFamily = poluustavFamily,
                            fontSize = 20.sp,
                            modifier = Modifier.clickable { copy(ctx, cardLabel.value) }
                        )
                        Text(
                            cardCaption.value,
                            color = skin.onSurfaceDim,
                            fontFamily = poluustavFamily
                        )
                    }

                    Spacer(Modifier.height(14.dp))

                    Text(
                        "Спасибо, что помогаете сохранять наследие для всех.",
                        color = skin.onSurfaceDim,
                        fontSize = 13.sp,
                        fontFamily = poluustavFamily,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * The whole body is wrapped in runCatching. If the clipboard service lookup or setPrimaryClip
 * throws, nothing propagates and no toast appears, since the toast only runs after the clip is
 * set.
 */
private fun copy(ctx: Context, text: String) {
    runCatching {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first argument to newPlainText is only the clip's label; the copied data is the text
        // parameter.
        cm.setPrimaryClip(
            ClipData.newPlainText("КАРТОВЕДЪ · карта", text)
        )
        Toast.makeText(ctx, "Номер карты скопирован", Toast.LENGTH_SHORT).show()
    }
}
