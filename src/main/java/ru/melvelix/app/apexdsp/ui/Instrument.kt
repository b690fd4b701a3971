package ru.melvelix.app.apexdsp.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.melvelix.app.apexdsp.ApexEngine
import ru.melvelix.app.apexdsp.Visual

/**
 * Корпус инструмента: объёмный каркас + матовое стеклянное покрытие.
 * Стекло рисуется ПОВЕРХ содержимого (см. [GlassOverlay]): виньетка,
 * диагональный блик и лёгкая зернистость вместо блюра, который бы сожрал графики.
 */
@Composable
fun InstrumentFrame(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(Brush.verticalGradient(listOf(panelBase, panelDeep)))
            .border(1.dp, Color.White.copy(alpha = 0.07f), shape)
            .padding(1.dp)
            .border(1.dp, panelEdge, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Content goes first so the glass layer added after it paints over the graphs. Swapping
        // the two would hide the vignette and grain under the content.
        content()
        GlassOverlay()
    }
}

/**
 * Матовое стекло поверх панели.
 *
 * Слои (все на Canvas, без зависимостей):
 *  1. лёгкое затемнение к краям (матовость, повышает контраст текста),
 *  2. верхний блик — горизонтальная полоса + диагональный свет на «стекле»,
 *  3. тонкая зернистость вместо плоского градиента,
 *  4. инженерные угловые скобки.
 */
@Composable
private fun GlassOverlay() {
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // 1) виньетка: мягко гаснет к краям, центр остаётся светлым.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.34f)),
                center = Offset(w / 2f, h / 2f),
                radius = maxOf(w, h) * 0.75f,
            ),
        )

        // 2) верхний блик: светлая кромка сверху + диагональный отсвет.
        drawRect(
            brush = Brush.verticalGradient(
                listOf(Color.White.copy(alpha = 0.055f), Color.Transparent),
                startY = 0f, endY = h * 0.28f,
            ),
            size = Size(w, h * 0.28f),
        )
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.035f), Color.Transparent),
                start = Offset(w * 0.05f, h), end = Offset(w * 0.55f, 0f),
            ),
        )

        // 3) субтильная зернистость (детерминированная, без кадра).
        var i = 0
        while (i < 140) {
            val rx = hash01(i, 93) * w
            val ry = hash01(i, 94) * h
            drawCircle(
                color = Color.White.copy(alpha = 0.012f + hash01(i, 91) * 0.03f),
                radius = 0.8f + hash01(i, 92) * 1.1f,
                center = Offset(rx, ry),
            )
            i++
        }

        // 4) инженерные угловые скобки.
        val arm = minOf(w, h) * 0.055f
        val inset = 7f
        val c = accentDim.copy(alpha = 0.45f)
        // Each corner is paired with a direction pointing inward, so both arms run toward the
        // centre. Arm length is 5.5% of the shorter side, e.g. 11 px for 200.
        val corners = listOf(
            Offset(inset, inset) to Offset(1f, 1f),
            Offset(w - inset, inset) to Offset(-1f, 1f),
            Offset(inset, h - inset) to Offset(1f, -1f),
            Offset(w - inset, h - inset) to Offset(-1f, -1f),
        )
        corners.forEach { (p, d) ->
            drawLine(c, p, Offset(p.x + d.x * arm, p.y), strokeWidth = 1.2f)
            drawLine(c, p, Offset(p.x, p.y + d.y * arm), strokeWidth = 1.2f)
        }
    }
}

/** Level meter: полоса уровня с сегментами + пиковая метка + AC-индикатор. */
@Composable
fun SignalMeter(v: Visual, live: Boolean, acClipping: Boolean, modifier: Modifier = Modifier) {
    val frame = rememberFrameClock()
    val level = remember { mutableFloatStateOf(0f) }
    Canvas(modifier.height(16.dp)) {
        // Reading the frame clock ties this draw block to every frame. Without it, the peak marker
        // would only redraw when the inputs change, so its decay would stall.
        frame.longValue // читаем кадр → перерисовка в анимации
        val w = size.width; val h = size.height
        val target = if (live) v.level.coerceIn(0f, 1f) else 0f
        // Огибающая пиков: мгновенный подъём, плавный спад.
        level.floatValue = if (target > level.floatValue) target
        else maxOf(target, level.floatValue - 0.008f)

        // Подложка
        drawRoundRectCompat(0f, 0f, w, h, h / 2f, panelFace)
        // Сегментная заливка.
        val fillW = w * target
        // Fills under 1 px are skipped. When `live` is false the target is 0, so only the track
        // and grid are drawn.
        if (fillW > 1f) {
            // The gradient spans the whole width, not `fillW`. The colour at any x depends on its
            // position, so a 50% fill never reaches the accent or alarm colours.
            drawRoundRectCompat(
                0f, 0f, fillW, h, h / 2f, Color.Transparent,
                brush = Brush.horizontalGradient(
                    colorStops = arrayOf(
                        0f to lockDeep, 0.55f to lock,
                        0.82f to accentBright, 1f to alarm,
                    ),
                    startX = 0f, endX = w,
                ),
            )
        }
        // Сетка сегментов поверх залитого.
        for (s in 1 until 10) {
            // This gives nine dividers at tenths of the width, e.g. for w = 200 they fall at 20,
            // 40, … 180.
            val x = w * s / 10f
            drawLine(
                panelDeep.copy(alpha = 0.7f),
                Offset(x, h * 0.25f), Offset(x, h * 0.75f),
                strokeWidth = 1f,
            )
        }
        // Пиковая метка уровня.
        val tx = (level.floatValue * w).coerceIn(1f, w - 1f)
        drawLine(
            if (level.floatValue > 0.92f) alarm else accentBright,
            Offset(tx, 0f), Offset(tx, h), strokeWidth = 2f,
        )
        // AC-clip indicator: свет в правом круглом углу.
        val clipR = h * 0.32f
        val clipC = if (acClipping) alarm else panelEdge
        // The centre is set back by the radius plus 2 px so the lamp sits inside the rounded right
        // end.
        drawCircle(clipC, clipR, Offset(w - clipR - 2f, h / 2f))
        if (acClipping) drawCircle(alarm.copy(alpha = 0.35f), clipR * 2.1f, Offset(w - clipR - 2f, h / 2f))
    }
}

private fun DrawScope.drawRoundRectCompat(
    l: Float, t: Float, r: Float, b: Float, radius: Float, color: Color,
    brush: Brush? = null,
) {
    // When a brush is given, `color` is ignored.
    if (brush != null) {
        drawRoundRect(brush, Offset(l, t), Size(r - l, b - t), CornerRadius(radius, radius))
    } else {
        drawRoundRect(color, Offset(l, t), Size(r - l, b - t), CornerRadius(radius, radius))
    }
}

/**
 * Тактильный отклик на каждый новый hit:
 *  - ферромагнитная цель: одиночный импульс;
 *  - иначе: двойной удар.
 *
 * На API 31+ через VibratorManager, на старых — через Vibrator.
 * Если вибромотора нет или вызов падает — тихий no-op.
 */
@Composable
fun HitHaptics() {
    val ctx = LocalContext.current
    val hit = ApexEngine.hit.collectAsState()
    // Keyed on the hit uid, the effect reruns only when a hit with a new uid arrives. Re-emitting
    // the same hit does not buzz again, and a null hit returns early.
    LaunchedEffect(hit.value?.meta?.uid) {
        val h = hit.value ?: return@LaunchedEffect
        buzz(ctx, h.meta.cls.ferrous)
    }
}

private fun buzz(ctx: Context, ferrous: Boolean) {
    // Any failure while getting the service or vibrating is swallowed, which makes haptics a
    // silent no-op.
    runCatching {
        val vib: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // `runCatching` is inline, so this `return` leaves `buzz` entirely.
        if (!vib.hasVibrator()) return
        if (ferrous) {
            // One 90 ms pulse at amplitude 110 out of 255.
            vib.vibrate(VibrationEffect.createOneShot(90, 110))
        } else {
            // Timings pair with amplitudes: 0 ms idle, 16 ms at 190, 46 ms off, 24 ms at 255, for
            // 86 ms in total. The value -1 means no repeat.
            val delays = longArrayOf(0, 16, 46, 24)
            val amps = intArrayOf(0, 190, 0, 255)
            vib.vibrate(VibrationEffect.createWaveform(delays, amps, -1))
        }
    }
}

/** Порог доли обрезанных семплов для предупреждения об обрезке (AC). */
val clipWarnRatio: Float get() = 0.002f
