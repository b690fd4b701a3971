/*
 * Draws one icon per target class on a Compose DrawScope, centred at (cx, cy) and scaled by r, so
 * every coordinate stays proportional to the size it is given. silhouette picks the outline with a
 * when over TargetClass. It fills the body with the fill alpha and then strokes the edge with a
 * stronger alpha. phase changes only the HAMMERED outline. colorOf maps each class to one of four
 * palette colours. drawRoundRectPath does the fill-then-stroke work for the rectangular parts of
 * NAIL and PLAQUE.
 */
package ru.melvelix.app.apexdsp.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import ru.melvelix.app.apexdsp.TargetClass
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Каждому классу — узнаваемое очертание. */
internal fun DrawScope.silhouette(
    cls: TargetClass,
    cx: Float,
    cy: Float,
    r: Float,
    color: Color,
    fill: Float,
    phase: Float,
) {
    val body = color.copy(alpha = fill.coerceIn(0f, 1f))
    // The edge is 1.35 times as opaque as the body, clamped to 1. For example, fill 0.5 gives a
    // body alpha of 0.5 and an edge alpha of 0.675, while fill 0.8 would give an edge of 1.08,
    // which clamps to 1.
    val edge = color.copy(alpha = (fill * 1.35f).coerceIn(0f, 1f))
    when (cls) {
        TargetClass.NAIL -> {
            // гвоздь: шляпка и длинный стержень
            val head = r * 0.22f
            // The shaft is 0.44r wide and 1.9r tall, centred 0.10r below cy, so it spans cy-0.85r
            // to cy+1.05r.
            drawRoundRectPath(cx, cy + r * 0.10f, head * 2f, r * 1.90f, head * 0.4f, body, edge, r * 0.05f)
            // The head is drawn second so it sits over the top of the shaft: it spans cy-1.10r to
            // cy-0.80r and overlaps the shaft by 0.05r.
            drawRoundRectPath(cx, cy - r * 0.95f, r * 0.95f, r * 0.30f, r * 0.08f, body, edge, r * 0.05f)
        }
        TargetClass.WIRE -> {
            // проволока: волнистая линия
            val wave = Path().apply {
                moveTo(cx - r * 1.2f, cy)
                var up = true
                var x = -1.2f
                // x runs through -1.2, -0.8, -0.4, 0.0, 0.4 and 0.8, then stops at 1.2 because 1.4
                // is not below 1.2. That gives six half-waves, and the last one ends at cx+1.2r.
                while (x + 0.2f < 1.2f) {
                    quadraticTo(
                        cx + r * (x + 0.2f), cy + r * (if (up) -0.55f else 0.55f),
                        cx + r * (x + 0.4f), cy,
                    )
                    // The control point alternates between 0.55r above and 0.55r below cy, so
                    // neighbouring half-waves bulge to opposite sides.
                    up = !up
                    x += 0.4f
                }
            }
            drawPath(wave, edge, style = Stroke(width = r * 0.20f))
        }
        TargetClass.FOIL -> {
            // рваный лист: лоскут с неровным краем
            val tear = Path().apply {
                val steps = 11
                // 0..steps gives 12 points, and the last one returns to angle 2π, the same angle
                // as the first. Its radius comes from its own hash01 call, so close() draws the
                // final segment back to the start.
                for (i in 0..steps) {
                    val a = 2f * PI.toFloat() * i / steps
                    val jag = 0.55f + 0.85f * hash01(i, 13)
                    val x = cx + cos(a) * r * jag
                    // The vertical radius is scaled by 0.8, which flattens the scrap into a wide
                    // shape.
                    val y = cy + sin(a) * r * jag * 0.8f
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            }
            drawPath(tear, body)
            drawPath(tear, edge, style = Stroke(width = r * 0.06f))
        }
        TargetClass.CAP -> {
            // крышка: диск с зубьями по краю
            drawCircle(body, r * 0.85f, Offset(cx, cy))
            drawCircle(edge, r * 0.85f, Offset(cx, cy), style = Stroke(width = r * 0.08f))
            val teeth = 18
            // There are 18 teeth, one every 20 degrees, each running outward from the disk edge at
            // 0.85r to 1.02r.
            for (i in 0 until teeth) {
                val a = 2f * PI.toFloat() * i / teeth
                drawLine(
                    edge,
                    Offset(cx + cos(a) * r * 0.85f, cy + sin(a) * r * 0.85f),
                    Offset(cx + cos(a) * r * 1.02f, cy + sin(a) * r * 1.02f),
                    strokeWidth = r * 0.09f,
                )
            }
        }
        TargetClass.UNKNOWN -> {
            // непонятно, что это: диск и вопрос
            drawCircle(body.copy(alpha = body.alpha * 0.55f), r * 0.9f, Offset(cx, cy))
            drawCircle(edge, r * 0.9f, Offset(cx, cy), style = Stroke(width = r * 0.06f))
            canvasText("?", cx, cy + r * 0.42f, edge, r * 1.2f, bold = true)
        }
        TargetClass.COIN -> {
            // монета: сплошной диск и кольцо у кромки
            drawCircle(body, r, Offset(cx, cy))
            drawCircle(edge, r, Offset(cx, cy), style = Stroke(width = r * 0.10f))
            // An inner ring at 0.72r with half the edge alpha and a centre dot of 0.30r at 0.35
            // alpha give the flat disk some depth.
            drawCircle(edge.copy(alpha = edge.alpha * 0.5f), r * 0.72f, Offset(cx, cy), style = Stroke(width = r * 0.06f))
            drawCircle(edge.copy(alpha = edge.alpha * 0.35f), r * 0.30f, Offset(cx, cy))
        }
        TargetClass.HAMMERED -> {
            // поковка: плотная неровная клякса
            val blob = Path().apply {
                val steps = 14
                for (i in 0..steps) {
                    val a = 2f * PI.toFloat() * i / steps
                    // The phase term adds at most ±0.02 to a base of 0.82 plus the hashed offset,
                    // so animating phase makes the outline jitter slightly without changing its
                    // size. The blob is stretched to 1.15r wide and 0.78r tall.
                    val wob = 0.82f + 0.32f * hash01(i, 7) + 0.02f * sin((phase + i).toDouble()).toFloat()
                    val x = cx + cos(a) * r * 1.15f * wob
                    val y = cy + sin(a) * r * 0.78f * wob
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            }
            drawPath(blob, body)
            drawPath(blob, edge, style = Stroke(width = r * 0.09f))
        }
        TargetClass.CROSS -> {
            // крест: вертикальная перекладина длиннее горизонтальной
            val arm = r * 0.30f
            val outer = r * 0.46f
            // There are twelve vertices, traced clockwise from the top-left of the vertical bar.
            // The vertical bar is 0.6r wide and spans ±r, while the horizontal bar reaches only
            // ±0.46r. With r = 10, for example, the bar is 6 wide and 20 tall, and the crosspiece
            // is 9.2 wide.
            val cross = Path().apply {
                moveTo(cx - arm, cy - r); lineTo(cx + arm, cy - r); lineTo(cx + arm, cy - arm)
                lineTo(cx + outer, cy - arm); lineTo(cx + outer, cy + arm); lineTo(cx + arm, cy + arm)
                lineTo(cx + arm, cy + r); lineTo(cx - arm, cy + r); lineTo(cx - arm, cy + arm)
                lineTo(cx - outer, cy + arm); lineTo(cx - outer, cy - arm); lineTo(cx - arm, cy - arm)
                close()
            }
            drawPath(cross, body)
            drawPath(cross, edge, style = Stroke(width = r * 0.08f))
        }
        TargetClass.RING -> {
            // кольцо: толстое кольцо с круглым просветом
            val ring = Path().apply {
                // EvenOdd turns the inner oval into a hole with a radius of 0.62r. Under NonZero,
                // two ovals added with the same winding would fill solid.
                fillType = PathFillType.EvenOdd
                addOval(Rect(cx - r, cy - r, cx + r, cy + r))
                addOval(Rect(cx - r * 0.62f, cy - r * 0.62f, cx + r * 0.62f, cy + r * 0.62f))
            }
            drawPath(ring, body)
            drawPath(ring, edge, style = Stroke(width = r * 0.06f))
        }
        TargetClass.BUTTON -> {
            // пуговица: диск с двумя дырками
            drawCircle(body, r, Offset(cx, cy))
            drawCircle(edge, r, Offset(cx, cy), style = Stroke(width = r * 0.10f))
            // The two holes at ±0.28r use panelDeep at the fill alpha rather than the class
            // colour.
            val hole = panelDeep.copy(alpha = fill)
            drawCircle(hole, r * 0.16f, Offset(cx - r * 0.28f, cy))
            drawCircle(panelDeep.copy(alpha = fill), r * 0.16f, Offset(cx + r * 0.28f, cy))
            // This arc lies entirely above the disk. Its 0.68r square spans cy-1.32r to cy-0.64r
            // vertically, and the sweep from 200° to 340° covers the upper part of that circle.
            drawArc(
                color = edge,
                startAngle = 200f,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = Offset(cx - r * 0.34f, cy - r * 1.32f),
                size = Size(r * 0.68f, r * 0.68f),
                style = Stroke(width = r * 0.12f),
            )
        }
        TargetClass.PLAQUE -> {
            // знак/значок: прямоугольная табличка с гвоздиком
            drawRoundRectPath(cx, cy, r * 1.5f, r * 1.0f, r * 0.18f, body, edge, r * 0.08f)
            drawLine(edge, Offset(cx - r * 1.5f * 0.3f, cy), Offset(cx + r * 1.5f * 0.3f, cy), strokeWidth = r * 0.07f)
            drawCircle(edge, r * 0.13f, Offset(cx, cy - r * 0.22f))
        }
        TargetClass.JEWELRY -> {
            // украшение: лепесток-подвеска с камешком
            val drop = Path().apply {
                moveTo(cx, cy - r * 1.15f)
                // The two cubics mirror each other across the vertical axis through cx. They join
                // at a point 1.15r above cy and at the lower tip 1.05r below cy.
                cubicTo(cx + r * 0.95f, cy - r * 0.35f, cx + r * 0.62f, cy + r * 0.95f, cx, cy + r * 1.05f)
                cubicTo(cx - r * 0.62f, cy + r * 0.95f, cx - r * 0.95f, cy - r * 0.35f, cx, cy - r * 1.15f)
                close()
            }
            drawPath(drop, body)
            drawPath(drop, edge, style = Stroke(width = r * 0.08f))
            drawCircle(edge.copy(alpha = edge.alpha * 0.6f), r * 0.22f, Offset(cx, cy - r * 0.15f))
        }
        TargetClass.BULLET -> {
            // пуля: заострённый носик
            val bullet = Path().apply {
                moveTo(cx - r * 0.55f, cy + r)
                lineTo(cx - r * 0.55f, cy - r * 0.25f)
                // The quadratic's apex lands halfway between the control point and the endpoints.
                // From -0.25r and -1.45r, that puts the nose tip at cy-0.85r.
                quadraticTo(cx, cy - r * 1.45f, cx + r * 0.55f, cy - r * 0.25f)
                lineTo(cx + r * 0.55f, cy + r)
                close()
            }
            drawPath(bullet, body)
            drawPath(bullet, edge, style = Stroke(width = r * 0.08f))
            drawLine(edge, Offset(cx - r * 0.55f, cy + r * 0.55f), Offset(cx + r * 0.55f, cy + r * 0.55f), strokeWidth = r * 0.07f)
        }
        TargetClass.HOARD -> {
            // россыпь: мешок/груда
            val pile = Path().apply {
                moveTo(cx - r * 0.55f, cy - r)
                lineTo(cx + r * 0.55f, cy - r)
                lineTo(cx + r * 0.42f, cy - r * 0.62f)
                cubicTo(cx + r * 1.25f, cy - r * 0.35f, cx + r * 1.05f, cy + r * 1.05f, cx, cy + r * 1.05f)
                cubicTo(cx - r * 1.05f, cy + r * 1.05f, cx - r * 1.25f, cy - r * 0.35f, cx - r * 0.42f, cy - r * 0.62f)
                close()
            }
            drawPath(pile, body)
            drawPath(pile, edge, style = Stroke(width = r * 0.09f))
            // The three angles are -0.7, 0 and 0.7 rad. They place the dots at x offsets of about
            // 0.32r, 0.42r and 0.32r and y offsets of about 0.13r, 0.25r and 0.37r, all to the
            // right of centre and below it.
            repeat(3) { i ->
                drawCircle(
                    find.copy(alpha = fill * 0.9f),
                    r * 0.20f,
                    Offset(cx + r * (0.42f * cos(-0.7f + i * 0.7f)), cy + r * (0.25f + 0.18f * sin(-0.7f + i * 0.7f))),
                )
            }
        }
    }
}

/**
 * NAIL and WIRE share ferrous, FOIL and CAP share textDim, UNKNOWN uses accent, and every other
 * class falls through to find.
 */
internal fun colorOf(cls: TargetClass): Color = when (cls) {
    TargetClass.UNKNOWN -> accent
    TargetClass.NAIL, TargetClass.WIRE -> ferrous
    TargetClass.FOIL, TargetClass.CAP -> textDim
    else -> find
}

/**
 * (cx, cy) is the centre and w and h are the full width and height. The fill is drawn first, and
 * then the stroke is drawn centred on the same rounded border.
 */
private fun DrawScope.drawRoundRectPath(
    cx: Float, cy: Float, w: Float, h: Float, rr: Float, body: Color, edge: Color, stroke: Float,
) {
    val p = Path().apply {
        addRoundRect(
            RoundRect(
                Rect(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f),
                CornerRadius(rr, rr),
            )
        )
    }
    drawPath(p, body)
    drawPath(p, edge, style = Stroke(width = stroke))
}
