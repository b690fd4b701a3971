/*
 * Shared Compose pieces that give screens a common look: a gradient backdrop, uppercase gold
 * headings and labels, a framed panel card, and a login prompt for guests. Each piece reads its
 * colors from localSkin.current, so it follows whatever skin an enclosing Skinned provides.
 * GoldCard also accepts an explicit skin, which it uses in place of the ambient one. AuthRequired
 * is built from ScreenBackdrop under a fixed oak skin, so it looks the same whichever skin is
 * active around it.
 */
package ru.melvelix.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.displayFamily
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

/**
 * Fills all available space with a top-to-bottom gradient from backdropTop to backdropBottom. The
 * content lambda runs in BoxScope, so callers can align children inside it.
 */
@Composable
fun ScreenBackdrop(content: @Composable BoxScope.() -> Unit) {
    val s = localSkin.current
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(s.backdropTop, s.backdropBottom))),
        content = content,
    )
}

/**
 * Centered uppercase title with a short rounded gold bar beneath it. The caller's modifier comes
 * first, so the full width and vertical padding are applied inside whatever the caller set.
 */
@Composable
fun SlavicHeader(title: String, modifier: Modifier = Modifier) {
    val s = localSkin.current
    Column(modifier.fillMaxWidth().padding(top = 20.dp, bottom = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title.uppercase(), color = s.gold, fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.5.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(start = 16.dp, end = 16.dp))
        // Clipping comes before the background, so the 46×3 dp bar is painted with rounded ends.
        Box(Modifier.padding(top = 8.dp).width(46.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(s.gold))
    }
}

/** Верхняя полоса экрана: стрелка «назад» и заголовок. */
@Composable
fun TopStrip(title: String, onBack: () -> Unit) {
    val s = localSkin.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The clip comes before clickable, so the press ripple stays inside the rounded shape. The
        // padding after it makes the tap area 40 dp (24 icon + 8 + 8), larger than the icon.
        Box(Modifier.clip(RoundedCornerShape(20.dp)).clickable(onClick = onBack).padding(8.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "назад", modifier = Modifier.size(24.dp), tint = s.gold)
        }
        Spacer(Modifier.width(6.dp))
        // maxLines = 1 keeps the strip one line high; a long title is cut off instead of wrapping.
        Text(title.uppercase(), color = s.gold, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.5.sp, maxLines = 1)
    }
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    val s = localSkin.current
    // Padding is appended to the caller's modifier, so it sits inside any size or offset the
    // caller gives.
    Text(text.uppercase(), modifier = modifier.padding(horizontal = 4.dp, vertical = 8.dp), color = s.gold, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = ustavFamily, letterSpacing = 2.sp)
}

@Composable
fun GoldCard(modifier: Modifier = Modifier, skin: MelvelixSkin = localSkin.current, content: @Composable ColumnScope.() -> Unit) {
    val s = skin
    val shape = RoundedCornerShape(10.dp)
    // The order sets the double frame. Clip, then the panel fill, then an outer goldShadow line, a
    // 3 dp inset, and then an inner gold line at 55% alpha on the same shape. Content ends up 19
    // dp (3 + 16) from the edge.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(s.panel)
            .border(1.dp, s.goldShadow, shape)
            .padding(3.dp)
            .border(1.dp, s.gold.copy(alpha = 0.55f), shape)
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Заглушка для гостя: просит войти и по нажатию вызывает [onLogin].
 */
@Composable
fun AuthRequired(onLogin: () -> Unit) {
    // Forces oakSkin here, so the localSkin read on the next line resolves to oak, not the
    // caller's skin.
    Skinned(oakSkin) {
        val s = localSkin.current
        ScreenBackdrop {
            Column(
                Modifier.fillMaxSize().padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The lock is decorative because the heading below says the same thing, so it has
                // no content description.
                Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(46.dp), tint = s.gold)
                Spacer(Modifier.height(14.dp))
                Text("НУЖЕН ВХОД", color = s.gold, fontSize = 22.sp, fontFamily = ustavFamily, letterSpacing = 2.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Старинные карты, монеты, приборы, слои, метки и общение открываются после входа. " +
                        "Регистрация бесплатная и занимает минуту; вход запоминается и работает без сети.",
                    color = s.onSurfaceDim, fontSize = 14.sp, fontFamily = poluustavFamily, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
                // The whole pill is the button: clip, fill, click, then inner padding that sets
                // its size. The label color is a fixed dark value, not a skin color, so it
                // contrasts with the gold fill.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(22.dp))
                        .background(s.gold)
                        .clickable { onLogin() }
                        .padding(horizontal = 26.dp, vertical = 11.dp),
                ) { Text("Войти или зарегистрироваться", color = Color(0xFF1A0E05), fontSize = 15.sp, fontFamily = poluustavFamily) }
            }
        }
    }
}
