/*
 * Draws an animated weather backdrop and a static weather icon on a Compose Canvas. SkyScene turns
 * frame timestamps into elapsed seconds and paints its layers in a fixed order: gradient, sun or
 * stars and moon, fog, clouds, precipitation, then a dark bottom fade, so each later layer covers
 * the earlier ones. Every moving layer reads its per-element values from one remembered Particles
 * instance built from a fixed seed, so the layout stays the same and only time moves things.
 * WeatherIcon picks shapes for each Sky value from the sunAt, moonAt and cloudAt helpers, all
 * scaled by the canvas's smaller side.
 */
package ru.melvelix.app.weather

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** Живая отрисовка неба: градиент + анимированные слои погоды (Canvas). */
@Composable
fun SkyScene(
    sky: Sky,
    day: Boolean,
    cover: Int,
    precip: Double,
    windSpeed: Double,
    windDeg: Int,
    modifier: Modifier = Modifier,
) {
    // The first frame's timestamp becomes the zero point, and every later frame stores the seconds
    // since then; for example, a gap of 2_500_000_000 ns gives 2.5f.
    val time by produceState(0f) {
        val start = withInfiniteAnimationFrameNanos { it }
        while (true) {
            withInfiniteAnimationFrameNanos { t -> value = (t - start) / 1_000_000_000f }
        }
    }
    // A fixed seed plus remember keeps star, cloud, drop and flake positions identical across
    // recompositions.
    val particles = remember { Particles(Random(1906)) }

    Canvas(modifier = modifier) {
        // Time is read inside the draw block, so each new frame value makes the canvas redraw.
        val t = time

        // базовый градиент неба (день/ночь/тип погоды)
        drawRect(Brush.verticalGradient(palette(sky, day)))

        // звёзды — только ясно
        if (!day && (sky == Sky.CLEAR || sky == Sky.PARTLY)) stars(this, particles, t)
        // The sun is drawn for daytime clear and partly cloudy skies; stars and moon cover the
        // same skies at night.
        if (day && (sky == Sky.CLEAR || sky == Sky.PARTLY)) sun(this, t)

        // ночью: луна
        if (!day && (sky == Sky.CLEAR || sky == Sky.PARTLY)) moon(this)

        // туман
        if (sky == Sky.FOG) fog(this, particles, t, day)

        // снос осадков зависит от направления ветра и скорости
        val windRad = Math.toRadians(windDeg + 180.0)
        // Adding 180° reverses the bearing, sin takes its horizontal part, and speed is capped at
        // 20 and scaled, giving -1..1; windDeg 270 at speed 10 gives sin(450°)·0.5 = 0.5.
        val driftX = (sin(windRad) * windSpeed.coerceAtMost(20.0) / 20.0).toFloat()
        // clouds() reads p.clouds[i] for each i below this count, so p.clouds must hold at least
        // as many entries as cloudsFor can return (14).
        val cloudCount = cloudsFor(sky, cover)
        clouds(this, particles, t, cloudCount, day, sky)

        // осадки
        when (sky) {
            Sky.DRIZZLE -> rain(this, particles, t, count = 70, slant = driftX, light = true)
            // Drop count grows with precipitation: 110 + 40·2 = 190 for precip 2, and it reaches
            // the 260 cap at precip 3.75.
            Sky.RAIN -> rain(this, particles, t, count = (110 + 40 * precip).toInt().coerceAtMost(260), slant = driftX, light = false)
            Sky.SNOW -> snow(this, particles, t, driftX)
            Sky.STORM -> {
                rain(this, particles, t, count = 230, slant = driftX, light = false)
                // The flash and bolt are drawn after the rain, so they sit on top of it.
                lightning(this, particles, t)
            }
            else -> {}
        }

        // деревянный «выход» под сценой
        val wood = androidx.compose.ui.graphics.Brush.verticalGradient(
            0f to Color.Transparent,
            0.38f to Color.Transparent,
            0.72f to Color(0xCC140B04),
            1f to Color(0xFF140B04),
        )
        // The gradient is clear for the top 38% and then darkens to opaque at the bottom; because
        // it is drawn last, it shades every layer above.
        drawRect(wood)
    }
}

/**
 * Returns three colours ordered top to bottom for the vertical gradient; at night only clear or
 * partly cloudy skies and snow get their own palettes.
 */
private fun palette(sky: Sky, day: Boolean): List<Color> {
    if (day) return when (sky) {
        Sky.STORM -> listOf(Color(0xFF111317), Color(0xFF26231F), Color(0xFF3E3222))
        Sky.DRIZZLE, Sky.RAIN -> listOf(Color(0xFF2C3034), Color(0xFF4B4A45), Color(0xFF6A5E48))
        Sky.SNOW -> listOf(Color(0xFF66707B), Color(0xFF9A9990), Color(0xFFC7B995))
        Sky.FOG -> listOf(Color(0xFF6A665E), Color(0xFF8F8878), Color(0xFFA89779))
        Sky.CLEAR -> listOf(Color(0xFF24507F), Color(0xFF5C84A8), Color(0xFFB7A57E))
        Sky.PARTLY -> listOf(Color(0xFF2F5478), Color(0xFF6B87A0), Color(0xFFB09C77))
        Sky.CLOUDY -> listOf(Color(0xFF45494D), Color(0xFF6E6A61), Color(0xFF8E7F63))
    }
    return when (sky) {
        Sky.CLEAR, Sky.PARTLY -> listOf(Color(0xFF03050C), Color(0xFF0E1530), Color(0xFF2B1809))
        Sky.SNOW -> listOf(Color(0xFF151A24), Color(0xFF2A2C33), Color(0xFF3B2A18))
        else -> listOf(Color(0xFF07080A), Color(0xFF15130F), Color(0xFF2B1809))
    }
}

/**
 * For example, CLEAR at cover 100 gives 4, capped to 2; PARTLY at 50 gives 6; CLOUDY at 100 gives
 * 14; the final cap of 14 applies to every branch.
 */
private fun cloudsFor(sky: Sky, cover: Int): Int = when (sky) {
    Sky.CLEAR -> (cover / 25).coerceAtMost(2)
    Sky.PARTLY -> cover / 25 + 4
    Sky.FOG -> 3
    else -> cover / 20 + 9
}.coerceAtMost(14)

/* ---------- слои ---------- */

private fun stars(s: DrawScope, p: Particles, t: Float) {
    p.stars.forEach {
        // Star entries hold x and y fractions, a radius, a phase and a twinkle rate; the
        // brightness factor swings between 0.35 and 1 and is then scaled by 0.9.
        val a = 0.35f + 0.65f * abs(sin(t * it[4] * 0.6f + it[3]))
        s.drawCircle(
            Color.White.copy(alpha = 0.9f * a),
            radius = it[2] * s.density * 0.7f,
            center = Offset(it[0] * s.size.width, it[1] * s.size.height),
        )
    }
}

private fun sun(s: DrawScope, t: Float) {
    // The sun sits in the upper right, with a radius of 10% of the smaller side.
    val c = Offset(s.size.width * 0.78f, s.size.height * 0.16f)
    val r = s.size.minDimension * 0.10f
    // широкое свечение
    s.drawCircle(
        Brush.radialGradient(listOf(Color(0x66F5CD7A), Color(0x00F5CD7A)), c, r * 4.2f),
        radius = r * 4.2f, center = c,
    )
    // лучи (медленно вращаются)
    val ang = t * 4f
    // rotate takes degrees, so 4 degrees per second turns the rays once every 90 s.
    s.rotate(ang, c) {
        for (i in 0 until 16) {
            // Sixteen rays are spaced π/8 apart and alternate long and short; each is a thin
            // triangle whose base spans ±0.05 rad at 1.2r and whose tip lies at len.
            val a = i * Math.PI.toFloat() / 8f
            val len = if (i % 2 == 0) r * 2.6f else r * 1.9f
            val path = Path().apply {
                moveTo(c.x + cos(a - 0.05f) * r * 1.2f, c.y + sin(a - 0.05f) * r * 1.2f)
                lineTo(c.x + cos(a) * len, c.y + sin(a) * len)
                lineTo(c.x + cos(a + 0.05f) * r * 1.2f, c.y + sin(a + 0.05f) * r * 1.2f)
                close()
            }
            s.drawPath(path, Color(0x33F5CD7A))
        }
    }
    // диск
    s.drawCircle(
        Brush.radialGradient(listOf(Color(0xFFFFF6D6), Color(0xFFF5CD7A), Color(0xFFCD971E)), c, r),
        radius = r, center = c,
    )
}

private fun moon(s: DrawScope) {
    val c = Offset(s.size.width * 0.76f, s.size.height * 0.15f)
    // The moon is slightly smaller than the sun (7.5% of the smaller side) and has a glow four
    // radii wide.
    val r = s.size.minDimension * 0.075f
    s.drawCircle(Brush.radialGradient(listOf(Color(0x40DDE6FF), Color(0x00DDE6FF)), c, r * 4f), radius = r * 4f, center = c)
    s.drawCircle(Color(0xFFEDEFF7), radius = r, center = c)
    // «сколы» на диске
    s.drawCircle(Color(0x22808AA0), radius = r * 0.22f, center = Offset(c.x - r * 0.3f, c.y - r * 0.2f))
    s.drawCircle(Color(0x1A808AA0), radius = r * 0.15f, center = Offset(c.x + r * 0.35f, c.y + r * 0.3f))
}

private fun clouds(s: DrawScope, p: Particles, t: Float, count: Int, day: Boolean, sky: Sky) {
    // Storm clouds get one dark tint; rain and drizzle get a grey that depends on day or night;
    // every other sky gets a warm day colour or a cool night colour.
    val tint = when {
        sky == Sky.STORM -> Color(0xFF3A414D)
        sky == Sky.RAIN || sky == Sky.DRIZZLE -> Color(if (day) 0xFF7D8894 else 0xFF2B313B)
        else -> if (day) Color(0xFFCFC2A6) else Color(0xFF3B4352)
    }
    // дальние — медленнее и бледнее; ближние — быстрее
    for (layer in 0..2) {
        // Cloud entries hold x, y, scale, speed, layer and seed; the outer loop draws layer 0
        // first, so nearer layers cover farther ones.
        for (i in 0 until count) {
            if (p.clouds[i][4].toInt() != layer) continue
            val scale = p.clouds[i][2]
            // The depth factor is 0.6, 0.85 or 1.1 for layers 0 to 2, times the cloud's own scale.
            val depth = (0.6f + layer * 0.25f) * scale
            val r = depth * s.size.minDimension * 0.22f
            // облако уходит за край на 2r с каждой стороны
            val span = s.size.width + 4 * r
            // Speed is multiplied by 0.5, 1 or 1.5 per layer, and the sum wraps modulo span; the
            // -2r shift lets a cloud leave fully on the right and re-enter from off-screen on the
            // left (width 1000, r 100 gives -200..1200).
            val cx = (p.clouds[i][0] * span + p.clouds[i][3] * t * s.size.width * (0.5f + layer * 0.5f)) % span - 2 * r
            // Clouds stay in the upper 80% of the height.
            val cy = p.clouds[i][1] * s.size.height * 0.8f
            puff(s, Offset(cx, cy), r,
                tint.copy(alpha = (0.30f + layer * 0.14f) * (if (sky == Sky.PARTLY || sky == Sky.CLEAR) 0.85f else 1f)),
                p.clouds[i][5])
        }
    }
}

/** Дымное «облако» из перекрывающихся мягких кругов. */
private fun puff(s: DrawScope, center: Offset, r: Float, color: Color, seed: Float) {
    // тень снизу
    s.drawOval(color.copy(red = color.red * 0.82f, green = color.green * 0.84f, blue = color.blue * 0.88f),
        Offset(center.x - r * 1.25f, center.y + r * 0.05f), androidx.compose.ui.geometry.Size(r * 2.6f, r * 0.9f))
    // Four circles placed in units of r form the body; the seed enlarges the middle circle and
    // shifts the top one, so puffs with different seeds look different.
    val parts = listOf(
        Offset(-0.62f, 0.08f) to 0.62f,
        Offset(0.0f, -0.22f) to 0.78f + 0.12f * seed,
        Offset(0.7f, 0.02f) to 0.58f,
        Offset(0.25f + seed * 0.2f, -0.5f) to 0.45f,
    )
    for ((off, rr) in parts) {
        s.drawCircle(color, radius = r * rr, center = Offset(center.x + off.x * r, center.y + off.y * r))
    }
    // A flat oval drawn last fills the gaps between the circles along the base.
    s.drawOval(color, Offset(center.x - r * 1.15f, center.y - r * 0.05f), androidx.compose.ui.geometry.Size(r * 2.35f, r * 0.7f))
}

private fun fog(s: DrawScope, p: Particles, t: Float, day: Boolean) {
    val base = if (day) Color(0xFFFFFFFF) else Color(0xFF9AA3B2)
    // Fog entries hold an x start, a y fraction and a speed; x wraps within one width.
    p.fog.forEach {
        val y = it[1] * s.size.height
        val x = ((it[0] + it[2] * t) % 1f) * s.size.width
        // Each band is drawn twice, one width apart, so when x wraps the left copy fills the gap
        // that opens behind it.
        listOf(-s.size.width, 0f).forEach { off ->
            val cx = x + off
            s.drawOval(
                Brush.radialGradient(listOf(base.copy(alpha = 0.35f), base.copy(alpha = 0f)), Offset(cx + s.size.width * 0.5f, y), s.size.width * 0.7f),
                topLeft = Offset(cx - s.size.width * 0.2f, y - s.size.height * 0.06f),
                size = androidx.compose.ui.geometry.Size(s.size.width * 1.4f, s.size.height * 0.12f),
            )
        }
    }
}

private fun rain(s: DrawScope, p: Particles, t: Float, count: Int, slant: Float, light: Boolean) {
    val col = Color(0xFFDDE8F5)
    val len = (if (light) 9f else 18f) * s.density
    val speed = s.size.height * (if (light) 0.9f else 1.6f)
    // The requested count is capped by the pool size, so larger values only reuse the existing
    // drops.
    for (i in 0 until count.coerceAtMost(p.drops.size)) {
        val d = p.drops[i]
        // t·speed·d[2]/height equals t times the rate factor times d[2] in screen heights per
        // second; wrapping at 1.1 and subtracting 0.05 makes drops run from 0.05 height above the
        // top to 0.05 height below the bottom.
        val y = ((d[1] + t * speed * d[2] / s.size.height) % 1.1f) * s.size.height - s.size.height * 0.05f
        // Drops shift sideways in proportion to their depth down the screen; the double modulo
        // keeps the fraction in 0..1 even when slant is negative.
        val x = ((d[0] + slant * y / s.size.height * 0.4f) % 1f + 1f) % 1f * s.size.width
        // The streak's end moves by slant·len·1.4, so the streak leans in the drift direction;
        // longer, faster drops (d[2]) also draw longer streaks.
        s.drawLine(col.copy(alpha = (if (light) 0.35f else 0.5f) * d[3]), Offset(x, y), Offset(x + slant * len * 1.4f, y + d[2] * len),
            strokeWidth = (if (light) 1f else 1.4f) * s.density, cap = StrokeCap.Round)
    }
}

private fun snow(s: DrawScope, p: Particles, t: Float, drift: Float) {
    p.flakes.forEach {
        // Flake entries hold x, y, a radius, a sway phase and a fall rate; wrapping at 1.05 lets a
        // flake pass the bottom edge before it restarts at the top.
        val fall = (it[1] + t * 0.05f * it[4]) % 1.05f
        // x moves by 0.05·drift of the width per second, plus a sine sway of ±0.015 width; the
        // double modulo wraps negative values.
        val x = ((it[0] + 0.05f * drift * t + sin(t * 0.8f + it[3]) * 0.015f) % 1f + 1f) % 1f
        s.drawCircle(Color.White.copy(alpha = 0.85f), it[2] * s.density, Offset(x * s.size.width, fall * s.size.height))
    }
}

private fun lightning(s: DrawScope, p: Particles, t: Float) {
    // период ~5.3с; вспышка ~0.4с
    val period = 5.3f
    // k counts whole periods, and phase is the time inside the current one.
    val k = (t / period).toInt()
    val phase = t - k * period
    // Nothing is drawn for the final ~4.85 s of each period.
    if (phase > 0.45f) return
    // The flash stays full for the first 0.08 s, holds 0.7 from 0.14 to 0.20 s, and otherwise
    // fades linearly; at phase 0.1 it is (0.45-0.1)·0.8 = 0.28.
    val env = when {
        phase < 0.08f -> 1f
        phase in 0.14f..0.20f -> 0.7f
        else -> (0.45f - phase) * 0.8f
    }
    s.drawRect(Color.White.copy(alpha = (0.35f * env).coerceIn(0f, 0.35f)))
    // ветвь молнии
    val bolt = p.bolts[k % p.bolts.size]
    // The start lies between 0.25 and 0.75 of the width: k=1 gives 0.37+0.25 = 0.62, and k=2 gives
    // 0.74 mod 0.5 + 0.25 = 0.49.
    var x = s.size.width * (k * 0.37f % 0.5f + 0.25f)
    val path = Path().apply {
        moveTo(x, 0f)
        bolt.forEachIndexed { idx, off ->
            x += off * s.size.width * 0.09f
            // Each offset moves x by off·9% of the width, while the vertices step evenly down to
            // 55% of the height.
            lineTo(x, s.size.height * 0.55f * (idx + 1) / bolt.size)
        }
    }
    // The bolt is drawn twice along the same path: a thin bright core and a wide, faint glow
    // stroke.
    s.drawPath(path, Color(0xCCEFF4FF), style = androidx.compose.ui.graphics.drawscope.Stroke(3.2f * s.density, cap = StrokeCap.Round))
    s.drawPath(path, Color(0x55C9D8FF), style = androidx.compose.ui.graphics.drawscope.Stroke(9f * s.density, cap = StrokeCap.Round))
}

/* ---------- иконка погоды ---------- */

@Composable
fun WeatherIcon(sky: Sky, day: Boolean, modifier: Modifier) {
    Canvas(modifier) {
        val c = Offset(size.width / 2f, size.height / 2f)
        // r is the whole smaller side, not a radius, so every offset below is a fraction of the
        // icon size.
        val r = size.minDimension

        val cloud = Color(0xFFEFE2C4)
        val dark = Color(0xFFB9A98A)

        when (sky) {
            Sky.CLEAR -> if (day) sunAt(this, r, c, r * 0.2f) else moonAt(this, c, r * 0.26f)
            Sky.PARTLY -> {
                if (day) sunAt(this, r, Offset(c.x - r * 0.12f, c.y - r * 0.12f), r * 0.16f)
                else moonAt(this, Offset(c.x - r * 0.12f, c.y - r * 0.14f), r * 0.18f)
                // The cloud is drawn after the sun or moon and shifted down-right, so it covers
                // part of the body.
                cloudAt(this, Offset(c.x + r * 0.06f, c.y + r * 0.08f), r * 0.7f, cloud)
            }
            Sky.CLOUDY -> {
                // The smaller dark cloud is drawn first and sits behind the larger light one.
                cloudAt(this, Offset(c.x + r * 0.10f, c.y - r * 0.08f), r * 0.55f, dark)
                cloudAt(this, Offset(c.x - r * 0.05f, c.y + r * 0.06f), r * 0.75f, cloud)
            }
            Sky.FOG -> for (i in 0..2) {
                val y = c.y - r * 0.18f + i * r * 0.18f
                drawLine(cloud, Offset(c.x - r * 0.35f + i * r * 0.06f, y), Offset(c.x + r * 0.35f - i * r * 0.04f, y),
                    strokeWidth = r * 0.07f, cap = StrokeCap.Round)
            }
            Sky.DRIZZLE, Sky.RAIN, Sky.STORM -> {
                cloudAt(this, Offset(c.x, c.y - r * 0.12f), r * 0.8f, if (sky == Sky.STORM) dark else cloud)
                // Rain shows three streaks and drizzle two; a storm draws a yellow bolt instead.
                val n = if (sky == Sky.RAIN) 3 else 2
                if (sky == Sky.STORM) {
                    val path = Path().apply {
                        moveTo(c.x + r * 0.02f, c.y + r * 0.02f)
                        lineTo(c.x - r * 0.10f, c.y + r * 0.22f)
                        lineTo(c.x + r * 0.02f, c.y + r * 0.22f)
                        lineTo(c.x - r * 0.06f, c.y + r * 0.42f)
                    }
                    drawPath(path, Color(0xFFF5CD7A), style = androidx.compose.ui.graphics.drawscope.Stroke(r * 0.06f, cap = StrokeCap.Round))
                } else for (i in 0 until n) {
                    val x = c.x - r * 0.18f + i * r * 0.18f
                    drawLine(Color(0xFF8FB8E8), Offset(x, c.y + r * 0.12f), Offset(x - r * 0.06f, c.y + r * 0.34f), r * 0.06f, StrokeCap.Round)
                }
            }
            Sky.SNOW -> {
                cloudAt(this, Offset(c.x, c.y - r * 0.12f), r * 0.8f, cloud)
                // The middle flake of the three sits 0.08r lower than the outer two.
                for (i in 0..2) drawCircle(Color(0xFFEDE6D6), r * 0.05f, Offset(c.x - r * 0.18f + i * r * 0.18f, c.y + r * 0.26f + (i % 2) * r * 0.08f))
            }
        }
    }
}

private fun sunAt(s: DrawScope, r: Float, c: Offset, rr: Float) {
    // Eight rays 45° apart run from 1.4 to 1.9 disc radii, with a stroke width of 5% of the icon
    // size.
    for (i in 0..7) {
        val a = i * Math.PI.toFloat() / 4f
        s.drawLine(Color(0xFFF5CD7A), Offset(c.x + cos(a) * rr * 1.4f, c.y + sin(a) * rr * 1.4f),
            Offset(c.x + cos(a) * rr * 1.9f, c.y + sin(a) * rr * 1.9f), r * 0.05f, StrokeCap.Round)
    }
    s.drawCircle(Color(0xFFF5CD7A), rr, c)
}

private fun moonAt(s: DrawScope, c: Offset, rr: Float) {
    s.drawCircle(Color(0xFFF6D494), rr, c)
    // серп: «вычитаем» диск
    s.drawCircle(Color(0xFF3B210E), rr * 0.85f, Offset(c.x + rr * 0.45f, c.y - rr * 0.25f))
}

private fun cloudAt(s: DrawScope, c: Offset, r: Float, color: Color) {
    // Three circles form the bumps, and a rounded rectangle drawn after them flattens the base.
    val parts = listOf(Offset(-0.18f, 0.05f) to 0.22f, Offset(0.05f, -0.06f) to 0.28f, Offset(0.28f, 0.07f) to 0.20f)
    for ((o, k) in parts) s.drawCircle(color, r * k, Offset(c.x + o.x * r, c.y + o.y * r))
    s.drawRoundRect(color, Offset(c.x - r * 0.40f, c.y + r * 0.02f), androidx.compose.ui.geometry.Size(r * 0.88f, r * 0.25f), CornerRadius(r * 0.12f))
}
