/*
 * Draws a square, astrolabe-style sky chart in Compose. A brass engraving with an azimuth scale,
 * altitude rings and wind roses is cached and painted behind the Canvas content. Sun, moon, GNSS
 * satellites and an alidade pointer are drawn over it on each Canvas draw. Astrolabe works out one
 * disc angle from the heading and passes it as rot to the engraving, satellite, sun and moon
 * helpers, which add it to every azimuth so the dial turns as one piece. All sizes are multiples
 * of the Geometry unit, and Geometry is rebuilt from the current size in both the cache block and
 * the Canvas.
 */
package ru.melvelix.app.nebosvod

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// ─── Палитра гравировки (тёплая латунь + пергамент) ─────────────────────────
private val BrassLight = Color(0xFFF1D58A)
private val Brass      = Color(0xFFC9962E)
private val BrassDark  = Color(0xFF7A5516)
private val BrassDeep  = Color(0xFF4A3110)
/**
 * The two plate colours are the ends of the sky plate's radial gradient; PlateBottom is also
 * reused as the dark rim around used satellites.
 */
private val PlateTop   = Color(0xFF1F160D)
private val PlateBottom= Color(0xFF0E0A06)
private val Engrave    = Color(0xFFE2B75A)
private val Parch      = Color(0xFFF3E3BF)

/**
 * Астролябия: гравировка кэшируется через drawWithCache, а солнце, луна,
 * спутники и алидада рисуются поверх неё в Canvas.
 */
@Composable
fun Astrolabe(
    snapshot: GnssSnapshot,
    sky: SunMoon.Sky?,
    heading: Float?,
    headingTrue: Boolean,
    modifier: Modifier = Modifier,
) {
    // A single measurer is remembered across recompositions and shared by the engraving and the
    // satellite labels.
    val measurer = rememberTextMeasurer()

    // Диск поворачивается против курса только при истинном курсе.
    val discAngle = if (headingTrue && heading != null) -heading else 0f

    // Гравировка кэшируется и рисуется под динамическими слоями.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .drawWithCache {
                // Geometry is built from the cache's size, so the engraving matches the Canvas
                // layout that builds its own Geometry from the same size.
                val g = Geometry(size)
                onDrawBehind { engraving(g, measurer, discAngle) }
            },
    ) {
        val g = Geometry(size)
        // Солнце и луна — под спутниками, если не ниже −1°.
        if (sky != null) {
            // Bodies between −1° and 0° pass this test, and the sun and moon helpers clamp their
            // altitude to 0.
            if (sky.sun.alt > -1.0) sun(g, sky.sun, discAngle)
            if (sky.moon.alt > -1.0) moon(g, sky.moon, sky.moonLit, sky.moonWaxing, discAngle)
        }
        // Спутники над горизонтом; используемые в решении рисуются последними, поверх остальных.
        snapshot.sats
            .filter { it.elevation >= 0f }
            .sortedBy { it.used }
            .forEach { satellite(g, measurer, it, discAngle) }
        // When the heading is true, the disc already turns by −heading, so the pointer gets 0°;
        // otherwise it gets the raw heading, or null, which the alidade draws dimmed at 0°.
        alidade(g, if (headingTrue) 0f else heading, heading != null)   // при истинном курсе диск повёрнут, стрелка смотрит вверх
    }
}

// ─── Статическая гравировка ─────────────────────────────────────────────────
private fun DrawScope.engraving(g: Geometry, tm: TextMeasurer, rot: Float) {
    val u = g.unit
    // латунный диск
    drawCircle(
        Brush.linearGradient(listOf(BrassLight, Brass, BrassDark), Offset(0f, 0f), Offset(size.width, size.height)),
        radius = g.rim, center = g.c,
    )
    // The dark outline uses the same rim radius as the gradient disc, so the stroke sits centred
    // on the disc edge.
    drawCircle(BrassDeep, radius = g.rim, center = g.c, style = Stroke(2.2f * u))

    // тёмный лимб со шкалой
    drawCircle(
        Brush.radialGradient(listOf(BrassDark, BrassDeep), center = g.c, radius = g.limbOut),
        radius = g.limbOut, center = g.c,
    )
    val limbStroke = 1.2f * u
    drawCircle(Brass, radius = g.limbOut, center = g.c, style = Stroke(limbStroke))
    drawCircle(Brass, radius = g.limbIn, center = g.c, style = Stroke(limbStroke))

    // деления 0–359 с усилением на 5/10/30
    for (deg in 0 until 360) {
        // Tick length is a fraction of the limb width, chosen by the largest divisor that matches:
        // 30° gives 0.42, 20° gives 0.28, 15° gives 0.18 and 7° gives 0.09.
        val len = when {
            deg % 30 == 0 -> 0.42f
            deg % 10 == 0 -> 0.28f
            deg % 5 == 0 -> 0.18f
            else -> 0.09f
        }
        val span = g.limbOut - g.limbIn
        // Ticks start 0.5 unit inside the outer limb edge and run inward, so the outer circle
        // stays unbroken.
        val start = g.at(deg + rot, g.limbOut - 0.5f * u)
        val end = g.at(deg + rot, g.limbOut - span * len)
        drawLine(
            Engrave.copy(alpha = if (deg % 5 == 0) 0.95f else 0.55f),
            start, end, strokeWidth = if (deg % 10 == 0) 1.3f * u else 0.7f * u,
        )
    }
    // числа шкалы (каждые 30°, кроме сторон света — там буквы)
    val tickStyle = TextStyle(Parch, (10.5f * u / density).sp, fontFamily = poluustavFamily)
    // Multiples of 90 are skipped below because the cardinal letters take those places.
    for (deg in 0 until 360 step 30) {
        if (deg % 90 == 0) continue
        val t = tm.measure("$deg", tickStyle)
        // Numbers sit 38% of the way from the inner limb edge toward the outer one, inward from
        // the letters, which sit near the middle.
        val p = g.at(deg + rot, g.limbIn + (g.limbOut - g.limbIn) * 0.38f)
        drawText(t, topLeft = Offset(p.x - t.size.width / 2f, p.y - t.size.height / 2f))
    }
    // стороны света С В Ю З; С выделена цветом
    val capStyle = TextStyle(BrassLight, (17f * u / density).sp, FontWeight.Bold, fontFamily = ustavFamily)
    val cardinals = listOf(0 to "С", 90 to "В", 180 to "Ю", 270 to "З")
    for ((deg, label) in cardinals) {
        // Only north swaps to the red-orange shared with the rose's north ray and the alidade tip.
        val t = tm.measure(label, if (deg == 0) capStyle.copy(color = Color(0xFFFF7A5C)) else capStyle)
        val p = g.at(deg + rot, (g.limbIn + g.limbOut) / 2f + u * 0.5f)
        drawText(t, topLeft = Offset(p.x - t.size.width / 2f, p.y - t.size.height / 2f))
    }
    // промежуточные румбы СВ ЮВ ЮЗ СЗ — простые ромбики
    listOf(45, 135, 225, 315).forEach { deg ->
        val c = g.at(deg + rot, (g.limbIn + g.limbOut) / 2f)
        val s = 3.2f * u
        val path = Path().apply {
            // Each diamond is 2s tall and 1.2s wide, so it is narrower than it is tall.
            moveTo(c.x, c.y - s); lineTo(c.x + s * 0.6f, c.y); lineTo(c.x, c.y + s); lineTo(c.x - s * 0.6f, c.y); close()
        }
        drawPath(path, BrassLight)
    }

    // тёмная пластина неба
    drawCircle(
        Brush.radialGradient(listOf(PlateTop, PlateBottom), center = g.c, radius = g.horizon),
        radius = g.horizon, center = g.c,
    )
    // кольца высоты 15/30/45/60/75
    for (alt in 15..75 step 15) {
        // Radii come from g.r with the altitude in degrees; the 30° and 60° rings are drawn
        // brighter than 15°, 45° and 75°.
        drawCircle(
            Engrave.copy(alpha = if (alt % 30 == 0) 0.42f else 0.26f), radius = g.r(alt.toFloat()),
            center = g.c, style = Stroke(0.8f * u),
        )
    }
    // подписи 30° и 60°
    val rStyle = TextStyle(Engrave.copy(alpha = 0.7f), (7.5f * u / density).sp, fontFamily = poluustavFamily)
    for (a in listOf(30, 60)) {
        val t = tm.measure("$a°", rStyle)
        // Labels sit 7° clockwise of north, shifted right and above their ring, so they do not lie
        // on the north spoke.
        val p = g.at(7f + rot, g.r(a.toFloat()))
        drawText(t, topLeft = Offset(p.x + 1.5f * u, p.y - t.size.height))
    }
    // спицы каждые 30°: стороны света — сплошные, остальные — пунктир
    for (az in 0 until 360 step 30) {
        // Only 0, 90, 180 and 270 are solid and brighter; the other spokes use a 3-unit dash and
        // gap.
        val strong = az % 90 == 0
        drawLine(
            Engrave.copy(alpha = if (strong) 0.4f else 0.2f), g.c, g.at(az + rot, g.horizon),
            strokeWidth = 0.7f * u, pathEffect = if (strong) null else PathEffect.dashPathEffect(floatArrayOf(3f * u, 3f * u)),
        )
    }
    // обод неба
    drawCircle(Brass, radius = g.horizon, center = g.c, style = Stroke(1.8f * u))

    // ─── картуш с розой ветров, смещённый к Ю ───
    val cartouche = g.at(180f + rot, g.horizon * 0.13f)
    // The medallion's radius is 60% of the horizon radius, and its centre is moved 13% of that
    // radius toward the rotated south.
    val cartoucheSize = g.horizon * 0.6f
    // медальон
    drawCircle(Engrave.copy(alpha = 0.22f), radius = cartoucheSize, center = cartouche, style = Stroke(3.5f * u))
    drawCircle(Engrave.copy(alpha = 0.35f), radius = cartoucheSize, center = cartouche, style = Stroke(0.8f * u))
    // семь лучей — узкие треугольники от медальона наружу
    for (i in 0 until 7) {
        // Seven steps of 51.4° span 359.8°, close to a full circle; the extra 12° offsets the
        // first ray from the rotated north.
        val a = i * 51.4f + rot + 12f
        val rad = a * PI.toFloat() / 180f
        val base = Offset(cartouche.x + sin(rad) * cartoucheSize, cartouche.y - cos(rad) * cartoucheSize)
        val outer = cartoucheSize + 7f * u
        // The tip is turned 6° past the base angle, so every ray leans the same way round the
        // medallion.
        val tipRad = (a + 6f) * PI.toFloat() / 180f
        val tip = Offset(cartouche.x + sin(tipRad) * outer, cartouche.y - outer * cos(tipRad))
        val half = 2f * u
        val path = Path().apply {
            // The base is a horizontal segment 4 units wide at any angle, so rays are not
            // perpendicular to the medallion.
            moveTo(base.x - half, base.y); lineTo(tip.x, tip.y); lineTo(base.x + half, base.y); close()
        }
        drawPath(path, Engrave.copy(alpha = 0.45f))
    }

    // === роза из 8 румбов в центре ===
    // чётные — длинные, нечётные — короткие, север — красный
    withTransform({ rotate(rot, g.c) }) {
        // The outer transform applies rot once and each inner rotate adds i·45°, so ray 0 points
        // to the rotated north.
        for (i in 0 until 8) {
            val az = i * 45f
            // Even rays (cardinals) are 11 units long and odd rays 6.5 units; each has a 1.2-unit
            // tail past the centre.
            val len = (if (i % 2 == 0) 11f else 6.5f) * u
            rotate(az, g.c) {
                drawPath(
                    Path().apply {
                        moveTo(g.c.x, g.c.y - len)
                        lineTo(g.c.x + 1.8f * u, g.c.y)
                        lineTo(g.c.x, g.c.y + 1.2f * u)
                        lineTo(g.c.x - 1.8f * u, g.c.y)
                        close()
                    },
                    color = if (i == 0) Color(0xFFFF7A5C) else BrassLight.copy(alpha = if (i % 2 == 0) 0.9f else 0.6f),
                )
            }
        }
    }
}

// ─── Спутники (точка + подпись) ─────────────────────────────────────────────
private fun DrawScope.satellite(g: Geometry, tm: TextMeasurer, s: Sat, rot: Float) {
    val u = g.unit
    val p = g.at(s.azimuth + rot, g.r(s.elevation))
    val color = Color(s.system.color)
    val cn = s.cn0
    // Marker size grows linearly with C/N0 and is clamped: 10 dB-Hz gives 3.2, 30 gives 3.2 +
    // 0.5·3.6 = 5.0, and 50 or more gives 6.8 units.
    val base = 3.2f + ((cn - 15f) / 30f).coerceIn(0f, 1f) * 3.6f   // 15…45 dB-Hz
    val r = base * u
    if (s.used) {
        // Used satellites get a translucent halo 1.9 times the radius, a filled dot and a dark
        // rim; unused ones get only a faint outline.
        drawCircle(color.copy(alpha = 0.28f), radius = r * 1.9f, center = p)
        drawCircle(color, radius = r, center = p)
        drawCircle(PlateBottom, radius = r, center = p, style = Stroke(0.8f * u))
    } else {
        drawCircle(color.copy(alpha = 0.55f), radius = r, center = p, style = Stroke(1.1f * u))
    }
    // L5-кольцо
    if (s.isL5) drawCircle(Parch, radius = r + 2.2f * u, center = p, style = Stroke(0.7f * u))

    // подпись: «G3», «E25» и т.п.
    val label = "${s.system.short}${s.svid}"
    val lt = tm.measure(
        label,
        TextStyle(Parch.copy(alpha = if (s.used) 0.9f else 0.45f), (6.5f * u / density).sp),
    )
    // The label starts 1 unit right of the marker edge and is centred vertically on it.
    drawText(lt, topLeft = Offset(p.x + r + 1f * u, p.y - lt.size.height / 2f))
}

// ─── Солнце (лучи + диск) ───────────────────────────────────────────────────
private fun DrawScope.sun(g: Geometry, s: SunMoon.AltAz, rot: Float) {
    val u = g.unit
    // Altitude is clamped to 0, so the −1°…0° range the caller lets through is placed as altitude
    // 0.
    val alt = s.alt.toFloat().coerceAtLeast(0f)
    val p = g.at(s.az.toFloat() + rot, g.r(alt))
    val r = 6f * u
    val gold = Color(0xFFFFD23F)
    // лучи
    repeat(12) { i ->
        val a = i * 30f * PI.toFloat() / 180f
        // Rays start at 1.25 r and end at 1.8 r, leaving a gap around the disc.
        val inner = r * 1.25f
        val outer = r * 1.8f
        drawLine(
            gold,
            Offset(p.x + sin(a) * inner, p.y - inner * cos(a)),
            Offset(p.x + sin(a) * outer, p.y - outer * cos(a)),
            strokeWidth = 1.1f * u, cap = StrokeCap.Round,
        )
    }
    drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFF3B0), Color(0xFFFFB82E)), center = p, radius = r),
        radius = r, center = p,
    )
    // The small core is 35% of the radius and uses the outer colour of the gradient.
    drawCircle(Color(0xFFFFB82E), radius = r * 0.35f, center = p)
}

// ─── Луна в фазе ────────────────────────────────────────────────────────────
private fun DrawScope.moon(g: Geometry, s: SunMoon.AltAz, lit: Double, waxing: Boolean, rot: Float) {
    val u = g.unit
    val alt = s.alt.toFloat().coerceAtLeast(0f)
    val p = g.at(s.az.toFloat() + rot, g.r(alt))
    val r = 5.5f * u
    // This dark disc is fully covered by the light disc drawn right after it at the same radius.
    drawCircle(Color(0xFF2A2A33), radius = r, center = p)                  // неосвещённая часть
    drawCircle(Color(0xFFE8E8F0), radius = r, center = p)                  // освещённый диск
    // терминатор: перекрываем диск смещённым тёмным диском → серп
    val cut = (lit.toFloat() * 2f * r) * (if (waxing) -1f else 1f)
    // From lit 0.98 up, the dark disc is skipped and the moon is drawn full.
    // The dark disc is clipped to the moon, so the part shifted past its edge paints nothing.
    if (lit < 0.98) clipPath(Path().apply { addOval(Rect(p, r)) }) {
        drawCircle(Color(0xFF1B1B22), radius = r, center = Offset(p.x + cut, p.y))
    }
    // The thin outline keeps the disc edge visible even when the dark disc covers it.
    drawCircle(Color(0xFFE8E8F0).copy(alpha = 0.6f), radius = r, center = p, style = Stroke(0.7f * u))
}

// ─── Алидада (яркая при известном курсе, тусклая без него) ──────────────────
private fun DrawScope.alidade(g: Geometry, heading: Float?, live: Boolean) {
    val u = g.unit
    val ang = heading ?: 0f
    // Every part except the central nut is scaled by this alpha.
    val alpha = if (live) 1f else 0.35f        // без курса не прячем, а приглушаем
    // Tip and tail both sit at 99% of the inner limb radius, opposite each other, so the arm spans
    // the sky plate.
    val tip = g.at(ang, g.limbIn * 0.99f)
    val tail = g.at(180f + ang, g.limbIn * 0.99f)

    // тяжёлая латунная стрела: тёмный борт → основа → блик вдоль кромки
    drawLine(BrassDeep.copy(alpha = 0.8f * alpha), tail, tip, strokeWidth = 5.5f * u, cap = StrokeCap.Butt)
    drawLine(Brass.copy(alpha = alpha), tail, tip, strokeWidth = 3.4f * u, cap = StrokeCap.Butt)
    drawLine(BrassLight.copy(alpha = 0.8f * alpha), tail, tip, strokeWidth = 0.8f * u)

    // заклёпки у жала и на хвосте
    listOf(tip to 0.86f, tail to 0.86f).forEach { (end, frac) ->
        val nail = Offset(g.c.x + (end.x - g.c.x) * frac, g.c.y + (end.y - g.c.y) * frac)
        drawCircle(BrassDark.copy(alpha = alpha), radius = 3.2f * u, center = nail)
        drawCircle(BrassLight.copy(alpha = alpha), radius = 1.2f * u, center = nail)
    }

    // жало
    val tipFine = g.at(ang, g.limbIn * 1.02f)
    val spread = g.limbIn * 0.93f
    val p1 = g.at(ang - 2.2f, spread)
    val p2 = g.at(ang + 2.2f, spread)
    drawPath(
        Path().apply { moveTo(tipFine.x, tipFine.y); lineTo(p1.x, p1.y); lineTo(p2.x, p2.y); close() },
        Color(0xFFFF7A5C).copy(alpha = alpha),
    )

    // центральная гайка
    drawCircle(BrassDeep, radius = 4.4f * u, center = g.c)
    drawCircle(Brush.radialGradient(listOf(BrassLight, Brass), center = g.c, radius = 3.6f * u), radius = 3.6f * u, center = g.c)
}
