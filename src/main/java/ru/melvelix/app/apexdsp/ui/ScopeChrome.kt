package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.theme.AzureSkin
import ru.melvelix.app.core.ui.theme.AzureTop
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.MelvelixSkin
import ru.melvelix.app.core.ui.theme.OakTop
import ru.melvelix.app.core.ui.theme.poluustavFamily

/** Экраны APEX в лазурном скине вместо дубового; переключает [SkinToggle]. */
internal var apexAzure by mutableStateOf(false)

/** Как выноска пристыкована к экрану: гравированная двойная рамка или простая панель. */
enum class Dock { Engraved, Plain }

/** Текстовая выноска. */
@Composable
fun Bubble(text: String, skin: MelvelixSkin, dock: Dock) {
    val shape = RoundedCornerShape(10.dp)
    val frame = Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(shape).background(skin.panel)
    Text(
        text,
        modifier = when (dock) {
            Dock.Engraved -> frame.border(1.dp, skin.goldShadow, shape).padding(3.dp)
                .border(1.dp, skin.gold.copy(alpha = 0.55f), shape)
            Dock.Plain -> frame.border(1.dp, skin.panelBorder, shape)
        }.padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (dock == Dock.Engraved) skin.gold else skin.onSurfaceDim,
        fontSize = 11.sp, fontFamily = poluustavFamily,
    )
}

/** Кружок-переключатель дубового и лазурного скинов экранов APEX. */
@Composable
fun SkinToggle() {
    val skin = LocalSkin.current
    Box(
        Modifier.size(22.dp).clip(CircleShape).background(if (apexAzure) OakTop else AzureTop)
            .border(1.dp, skin.gold, CircleShape).clickable { apexAzure = !apexAzure },
    )
}

/** Скин экранов APEX: [ApexSkin] или лазурный. */
internal fun apexSkinNow(): MelvelixSkin = if (apexAzure) AzureSkin else ApexSkin

/** Панель с медленно «дышащей» рамкой. */
@Composable
fun BreathingPanel(content: @Composable BoxScope.() -> Unit) {
    val skin = LocalSkin.current
    val clock = rememberFrameClock()
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp).clip(RoundedCornerShape(14.dp)).background(skin.panel)
            .drawWithContent {
                drawContent()
                // Один вдох за 4 с: яркость рамки от 0,35 до 0,95.
                val phase = (clock.longValue / 1_000_000L % 4000L) / 4000f
                val a = 0.65f + 0.3f * kotlin.math.sin(phase * 2f * Math.PI.toFloat())
                drawRoundRect(skin.gold.copy(alpha = a), cornerRadius = CornerRadius(14.dp.toPx()),
                    style = Stroke(1.dp.toPx()))
            },
        content = content,
    )
}

/** Полоса развёртки, бегущая сверху вниз по панели за 3 с. */
@Composable
fun BoxScope.ScanLine() {
    val clock = rememberFrameClock()
    Canvas(Modifier.matchParentSize()) {
        val y = (clock.longValue / 1_000_000L % 3000L) / 3000f * size.height
        drawLine(lockGlow.copy(alpha = 0.25f), Offset(0f, y), Offset(size.width, y), 2.dp.toPx())
    }
}

/** Рамка экрана осциллографа: скруглённая, тёмная, с кантом. */
fun Modifier.scopeCapsule(): Modifier {
    val shape = RoundedCornerShape(12.dp)
    return clip(shape).background(panelDeep).border(1.dp, panelEdge, shape)
}
