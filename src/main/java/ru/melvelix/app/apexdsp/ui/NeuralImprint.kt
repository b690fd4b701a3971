/*
 * Animates a particle swarm on a Compose canvas that reacts to a Visual's confidence, noise,
 * matched flag and label. On each frame the composable reads the frame clock, works out a clamped
 * time step, lets step move the particles in the Swarm's arrays, and then lets paint draw the
 * glow, links, particles, ring and text from that same state. The Swarm is remembered, so its
 * positions, velocities and lastNanos carry over between frames. step runs before paint, so each
 * frame draws the positions it has just updated.
 */
package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import ru.melvelix.app.apexdsp.Visual

private const val COUNT = 180

/**
 * Рой частиц, который стягивается к центру и успокаивается по мере роста
 * уверенности (confidence); шум (noise) заставляет его дрожать. При совпадении
 * вокруг ядра пульсирует кольцо.
 */
@Composable
fun NeuralImprint(v: Visual, modifier: Modifier = Modifier) {
    val time = rememberFrameClock()
    val swarm = remember { Swarm(COUNT) }
    Canvas(modifier) {
        val t = time.longValue
        // Spawning happens inside the draw block because that is where the canvas size is first
        // known.
        if (!swarm.ready) swarm.spawn(size.width, size.height)
        // The first frame uses 0.016 s. Later frames convert the nanosecond gap to seconds and
        // clamp it to 0.001..0.05, so a 200 ms stall moves the particles as if only 0.05 s had
        // passed.
        val dt = if (swarm.lastNanos == 0L) 0.016f
        else ((t - swarm.lastNanos) / 1_000_000_000f).coerceIn(0.001f, 0.05f)
        swarm.lastNanos = t
        val w = size.width
        val h = size.height
        val sec = t / 1e9f
        step(swarm, v, dt, w, h, sec)
        paint(swarm, v, sec)
    }
}

private fun step(s: Swarm, v: Visual, dt: Float, w: Float, h: Float, t: Float) {
    val conf = v.confidence.coerceIn(0f, 1f)
    val cx = w / 2f
    val cy = h / 2f
    // pull toward center; the core radius shrinks as confidence grows
    val core = min(w, h) * (0.16f - conf * 0.1f)
    // shiver grows with noise and fades as confidence rises
    val shiver = (0.25f + v.noise * 2.5f) * (1f - conf)
    // Spring stiffness grows with the square of confidence: 0.6 at conf 0, 2.475 at 0.5 and 8.1 at
    // 1.
    val spring = 0.6f + conf * conf * 7.5f
    val n = s.n
    for (i in 0 until n) {
        val dx = cx - s.x[i]
        val dy = cy - s.y[i]
        val d = hypot(dx, dy).coerceAtLeast(1f)
        // The resting radius depends on the seed: seed 0 rests at 0.4·core and seed 1 at 1.3·core.
        val want = (0.4f + s.seed[i] * 0.9f) * core
        // The force is positive outside the resting radius, which pulls the particle inward, and
        // negative inside it, which pushes it outward. The minimum distance of 1 keeps this from
        // dividing by zero at the exact center.
        val force = spring * ((d - want) / d) * 60f
        val vortex = 30f + conf * 90f
        // deterministic per-particle shiver
        val sx = sin(t * 1.7f + s.seed[i] * 31.4f) * shiver * 260f
        val sy = cos(t * 1.3f + s.seed[i] * 17.2f) * shiver * 260f
        // (-dy/d, dx/d) points at right angles to the radius, so vortex adds a swirl of 30 at conf
        // 0 rising to 120 at conf 1.
        s.vx[i] += (dx * force / d * 6f + -dy / d * vortex + sx) * dt
        s.vy[i] += (dy * force / d * 6f + dx / d * vortex + sy) * dt
        // Drag is about 0.958 at dt 0.016 and 0.87 at the maximum dt of 0.05, so the dt clamp
        // keeps it positive.
        val drag = 1f - 2.6f * dt
        s.vx[i] *= drag
        s.vy[i] *= drag
        s.x[i] += s.vx[i] * dt
        s.y[i] += s.vy[i] * dt
        // bounce off the canvas edges
        if (s.x[i] < 0f || s.x[i] > w) { s.vx[i] *= -0.6f; s.x[i] = s.x[i].coerceIn(0f, w) }
        if (s.y[i] < 0f || s.y[i] > h) { s.vy[i] *= -0.6f; s.y[i] = s.y[i].coerceIn(0f, h) }
    }
}

private fun DrawScope.paint(s: Swarm, v: Visual, t: Float) {
    val conf = v.confidence.coerceIn(0f, 1f)
    val cx = size.width / 2f
    val cy = size.height / 2f
    val glow = mix(Accent, Lock, conf)
    // свечение ядра, растущее с уверенностью
    if (conf > 0.05f) {
        val r = min(size.width, size.height) * (0.34f - conf * 0.12f)
        drawCircle(
            brush = Brush.radialGradient(
                listOf(glow.copy(alpha = 0.22f * conf), Color.Transparent),
                Offset(cx, cy), r
            ),
            radius = r, center = Offset(cx, cy)
        )
    }
    // паутина между близкими частицами
    if (conf > 0.25f) {
        val linkDist = min(size.width, size.height) * 0.12f
        val linkStroke = 1f
        val n = s.n
        // Each particle is checked only against the particles 1 and 7 places later in the array,
        // wrapping around, which makes 2n distance tests instead of n².
        for (i in 0 until n) for (k in intArrayOf(1, 7)) {
            val j = (i + k) % s.n
            val d = hypot(s.x[j] - s.x[i], s.y[j] - s.y[i])
            if (d < linkDist) {
                drawLine(
                    glow.copy(alpha = (1f - d / linkDist) * 0.3f * conf),
                    Offset(s.x[i], s.y[i]), Offset(s.x[j], s.y[j]), linkStroke
                )
            }
        }
    }
    // частицы: цвет, прозрачность и размер зависят от скорости
    val n = s.n
    for (i in 0 until n) {
        // Speed is measured against 260 px/s, so a particle moving at 130 px/s gets sp 0.5.
        val sp = (hypot(s.vx[i], s.vy[i]) / 260f).coerceIn(0f, 1f)
        val col = mix(glow, if (conf > 0.5f) Lock else Alarm, (1f - conf) * sp * 0.8f)
        val a = 0.45f + 0.5f * (1f - sp)
        // The fastest particles get the smallest dots. A particle at rest with conf 1 gets radius
        // 1.4+2.6·1.4 = 5.04.
        drawCircle(col.copy(alpha = a), radius = (1.4f + 2.6f * (1f - sp) * (0.4f + conf)), center = Offset(s.x[i], s.y[i]))
    }
    // пульсирующее кольцо при совпадении
    if (v.matched) {
        val flash = 0.5f + 0.5f * sin(t * 3.4f)
        drawCircle(
            Lock.copy(alpha = 0.25f * conf * flash),
            radius = min(size.width, size.height) * 0.2f, center = Offset(cx, cy),
            style = Stroke(2f)
        )
    }
    // подпись, статус и процент уверенности по центру
    val unit = minOf(size.width, size.height)
    // A blank label becomes null, so no heading is drawn.
    val label = v.label.ifBlank { null }
    if (label != null) {
        canvasText(label.uppercase().take(24), cx, cy - unit * 0.30f, glow,
            sizePx = unit * 0.045f, bold = true, letterSpacing = 0.08f)
    }
    canvasText(if (v.matched) "СЛЕПОК СОБРАН" else "РАССЕЯНИЕ", cx, cy + unit * 0.33f,
        if (v.matched) Lock else TextDim, sizePx = unit * 0.032f, bold = true, letterSpacing = 0.22f)
    if (v.matched || conf > 0.02f) {
        // The percentage is cut off, not rounded: conf 0.456 shows "45%".
        canvasText("${(conf * 100).toInt()}%", cx, cy + unit * 0.39f,
            mix(TextDim, Find, conf), sizePx = unit * 0.045f, bold = true, mono = true)
    }
}

private fun hypot(x: Float, y: Float) =
    Math.hypot(x.toDouble(), y.toDouble()).toFloat()
