/*
 * Shows a static, scrollable About screen: a header, a back link that calls onBack, a card of
 * thanks, and a card with the project site and the developer's contacts. Colours come from
 * LocalSkin.current, which is read inside the Skinned(oakSkin) block. The only interactive parts
 * are the back link and the site link. The site link opens an ACTION_VIEW intent through the
 * Context that was captured during composition.
 */
package ru.melvelix.app.presentation

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.SlavicHeader
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

/** О приложении: благодарность к 20-летию проекта, сайт и контакты разработчика. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    Skinned(oakSkin) {
        val s = LocalSkin.current
        // The Context is read here because the clickable lambda runs outside composition, where
        // LocalContext.current cannot be read.
        val context = LocalContext.current
        // A single value is both the displayed text and the intent target, so the visible link and
        // the page that opens cannot drift apart.
        val siteUrl = "https://zemlemer.example"
        ScreenBackdrop {
            // The whole page scrolls, header included, so the long thanks text and both cards stay
            // reachable on short screens. rememberScrollState keeps the scroll position across
            // recompositions.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SlavicHeader("О приложении")
                // The 16dp padding wraps only the body, so the header keeps the full width. The
                // back link puts clickable before padding, so its 12dp bottom padding also
                // responds to taps.
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Назад в кабинет
                    Text(
                        "‹ Кабинет",
                        color = s.gold,
                        fontFamily = poluustavFamily,
                        modifier = Modifier.clickable { onBack() }.padding(bottom = 12.dp)
                    )
                    GoldCard {
                        Text("С благодарностью", color = s.gold, fontFamily = ustavFamily, fontSize = 20.sp)
                        Spacer(Modifier.height(8.dp))
                        // This single Text holds several paragraphs joined with blank lines and
                        // wraps to the card width.
                        Text(
                            "17 октября 2026 года исполняется 20 лет проекту ЗЕМЛЕМЕРЪ.\n\n" +
                                "ЗЕМЛЕМЕРЪ — общественный, народный проект. Мы бережно собираем и сохраняем " +
                                "старинные карты России и открываем их бесплатно — на благо народа и развития " +
                                "страны: для поисковиков и краеведов, учёных и путешественников, для всех, " +
                                "кому дорога память земли.\n\n" +
                                "От всего сердца благодарим каждого, кто был рядом все эти годы: тех, кто делился " +
                                "картами, архивами и материалами; кто участвовал в наших встречах, экспедициях " +
                                "и мероприятиях; кто по крупицам собирал сведения на местах — в полях, в лесах, " +
                                "в забытых деревнях. Ваш труд и неравнодушие сделали это наследие общим.\n\n" +
                                "Спасибо, что храните историю Отечества вместе с нами.",
                            color = s.onSurface,
                            fontFamily = poluustavFamily,
                            fontSize = 15.sp
                        )
                    }
                    // This 12dp gap separates the two GoldCard blocks, which otherwise would
                    // touch.
                    Spacer(Modifier.height(12.dp))
                    GoldCard {
                        Text("Сайт проекта", color = s.gold, fontFamily = ustavFamily, fontSize = 15.sp)
                        // clickable comes before padding, so the 4dp vertical padding is part of
                        // the tap target.
                        Text(
                            siteUrl,
                            color = s.gold,
                            fontFamily = poluustavFamily,
                            fontSize = 15.sp,
                            modifier = Modifier.clickable {
                                // runCatching swallows any failure, such as no installed app
                                // handling ACTION_VIEW for this Uri. In that case the tap does
                                // nothing and shows no message.
                                runCatching {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl)))
                                }
                            }.padding(vertical = 4.dp)
                        )
                        Spacer(Modifier.height(12.dp))
                        // The developer's name, phone and email are plain Text with no click
                        // handlers, unlike the site link above.
                        Text("Разработчик", color = s.gold, fontFamily = ustavFamily, fontSize = 15.sp)
                        Text("Иванов И.И.", color = s.onSurface, fontFamily = poluustavFamily, fontSize = 14.sp)
                        Text("+7 900 000-00-00", color = s.onSurface, fontFamily = poluustavFamily, fontSize = 14.sp)
                        Text("developer@mapworks.example", color = s.onSurface, fontFamily = poluustavFamily, fontSize = 14.sp)
                        Spacer(Modifier.height(8.dp))
                        // The smaller 12sp size and the onSurfaceDim colour mark this storage note
                        // as secondary to the contact lines.
                        Text(
                            "Метки и фото хранятся только на вашем устройстве.",
                            color = s.onSurfaceDim,
                            fontFamily = poluustavFamily,
                            fontSize = 12.sp
                        )
                    }
                    // This trailing 24dp gap keeps the last card clear of the bottom edge when the
                    // page is scrolled all the way down.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
