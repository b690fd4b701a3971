package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import ru.melvelix.app.apexdsp.TargetClass
import ru.melvelix.app.apexdsp.Visual

/**
 * «РЕНТГЕН ГРУНТА»: грунт нарисован горизонтальными слоями с крапинками,
 * корешками и травой, по нему сверху вниз бежит скан-луч, от антенны
 * расходятся дуги-импульсы, а цель проявляется силуэтом на глубине
 * [Visual.depthCm]. Цвет и силуэт цели — по [TargetClass]. Время — по
 * [rememberFrameClock]. Сверху подпись: что под землёй, глубина и
 * уверенность.
 */

// Видимая глубина грунта, сантиметров сверху вниз.
private const val MAX_DEPTH_CM = 60f

@Composable
fun GroundXray(v: Visual, modifier: Modifier = Modifier) {
    val state = rememberFrameClock()
    Canvas(modifier) {
        // Dividing by 1e9 turns the long clock value into the seconds that all the rates below are
        // tuned to.
        val t = state.longValue / 1e9f
        drawScene(this, v, t)
    }
}

private fun drawScene(d: DrawScope, v: Visual, t: Float) {
    val w = d.size.width
    val h = d.size.height
    val surfY = h * 0.20f
    val botY = h * 0.96f
    val cx = w * 0.52f                      // цель чуть правее центра
    val conf = v.confidence.coerceIn(0f, 1f)

    // Антенна покачивается вдоль поверхности.
    val antX = cx + sin(t * 0.7f) * w * 0.07f

    drawSky(d, surfY)
    drawSoil(d, surfY, botY, t)
    drawScanBeam(d, surfY, botY, t)
    drawField(d, antX, surfY, v, t, conf)
    drawDepthRuler(d, surfY, botY)

    // A depth of 0 or less is drawn at 22 cm. The depth callout and the caption both skip
    // non-positive depth, so this placeholder position is never labelled.
    val shown = if (v.depthCm > 0) v.depthCm.toFloat() else 22f
    val rowY = yOfDepth(shown, surfY, botY)
    drawTarget(d, v, cx, rowY, h, conf, t, surfY)
    drawCaption(d, v, conf, h)
}

/** Глубина в см, пересчитанная в экранное y на глубинной шкале. */
private fun yOfDepth(cm: Float, surfY: Float, botY: Float): Float =
    surfY + (cm / MAX_DEPTH_CM).coerceIn(0f, 1f) * (botY - surfY)

private fun drawSky(d: DrawScope, surfY: Float) {
    d.drawRect(
        Brush.verticalGradient(listOf(panelDeep, panelBase), 0f, surfY),
        size = Size(d.size.width, surfY),
    )
}

// --- ГРУНТ: три слоя разной глубины с волной по кромке ------------------

/**
 * Замкнутый полигон слоя: одна кромка — сумма двух синусоид вокруг
 * [yBase] (амплитуда [amp], частота [freq], фаза [seed]), другая —
 * прямая на уровне [botY]. Кромка строится сегментами по 6 px.
 */
private fun layerPath(
    w: Float, yBase: Float, amp: Float, freq: Float, seed: Float, botY: Float,
): Path {
    val path = Path()
    path.moveTo(0f, yBase)
    var x = 0f
    while (x <= w) {
        val nx = x / w
        val phase = nx * freq + seed
        // The edge stays within yBase ± 1.4·amp.
        val yy = yBase + sin(phase) * amp + sin(nx * freq * 2.7f + seed * 1.7f) * amp * 0.4f
        path.lineTo(x, yy)
        x += 6f
    }
    // The last sample can fall short of w, so the edge is finished with a straight line to x = w.
    // Callers pass surfY as botY, so the fill goes up to the surface.
    path.lineTo(w, botY)
    path.lineTo(0f, botY)
    path.close()
    return path
}

private fun drawSoil(d: DrawScope, surfY: Float, botY: Float, t: Float) {
    val w = d.size.width
    val h = d.size.height
    d.drawRect(soilBase, Offset(0f, surfY), Size(w, h - surfY))

    // Слои заливаются от своей кромки до поверхности, каждый следующий
    // перекрывает предыдущий сверху.
    d.drawPath(
        layerPath(w, yOfDepth(42f, surfY, botY), 7f, 5.2f, 1.1f, surfY),
        soilLoam,
    )
    d.drawPath(
        layerPath(w, yOfDepth(20f, surfY, botY), 6f, 6.4f, 2.3f, surfY),
        soilHumus,
    )
    d.drawPath(
        layerPath(w, yOfDepth(5f, surfY, botY), 4f, 7.1f, 0.4f, surfY),
        soilTurf,
    )

    // Крапинки породы — статика от hash01.
    for (i in 0 until 130) {
        val px = hash01(i, 21) * w
        val py = surfY + hash01(i, 22) * (h - surfY)
        d.drawCircle(
            Color.White.copy(alpha = 0.05f + hash01(i, 24) * 0.14f),
            1f + hash01(i, 23) * 3.4f,
            Offset(px, py),
        )
    }
    // Корешки — тонкие кривые от поверхности вниз.
    for (i in 0 until 14) {
        val rx = hash01(i, 31) * w
        val len = 18f + hash01(i, 32) * 46f
        val root = Path()
        root.moveTo(rx, surfY + 6f)
        root.quadraticTo(
            rx + (hash01(i, 33) - 0.5f) * 40f, surfY + len * 0.6f,
            rx + (hash01(i, 34) - 0.5f) * 30f, surfY + len,
        )
        d.drawPath(
            root,
            Color(0xFF3A2C1E).copy(alpha = 0.7f),
            style = Stroke(width = 1.6f),
        )
    }

    // Поверхность: кромка и колышущиеся штрихи травы.
    d.drawLine(Color(0xFF465A33), Offset(0f, surfY), Offset(w, surfY), strokeWidth = 2f)
    var x = 0f
    var i = 0
    while (x < w) {
        val grassH = 5f + hash01(i, 41) * 9f
        // A fixed ±3 px lean plus a ±1.5 px sway. The `+ i` term shifts the phase per blade so the
        // blades do not sway in unison.
        val lean = (hash01(i, 42) - 0.5f) * 6f + sin(t * 1.2f + i) * 1.5f
        d.drawLine(
            Color(0xFF4E6B34).copy(alpha = 0.85f),
            Offset(x, surfY),
            Offset(x + lean, surfY - grassH),
            strokeWidth = 1.4f,
        )
        x += 7f
        i++
    }
}

// --- СКАН-ЛУЧ ------------------------------------------------------------

private fun drawScanBeam(d: DrawScope, surfY: Float, botY: Float, t: Float) {
    val span = botY - surfY
    // `%` and `*` bind equally and run left to right, so this is `((t*0.34) % 1) * span`. The beam
    // sweeps the whole depth in about 2.9 s, then jumps back to the surface.
    val y = surfY + (t * 0.34f) % 1f * span
    val bandH = span * 0.22f
    d.drawRect(
        Brush.verticalGradient(
            listOf(Color.Transparent, accent.copy(alpha = 0.10f)),
            y - bandH, y,
        ),
        topLeft = Offset(0f, y - bandH),
        size = Size(d.size.width, bandH),
    )
    // Сам луч — тонкая горящая линия.
    d.drawLine(
        accentBright.copy(alpha = 0.55f),
        Offset(0f, y), Offset(d.size.width, y), strokeWidth = 1.5f,
    )
}

// --- ПОЛЕ АНТЕННЫ: расходящиеся в грунт импульсы -------------------------

private fun drawField(
    d: DrawScope,
    cx: Float,
    surfY: Float,
    v: Visual,
    t: Float,
    conf: Float,
) {
    val w = d.size.width
    val fieldColor = mix(accentDim, lock, conf)
    val strength = (0.25f + v.level * 0.75f)
    val rings = 5
    for (i in 0 until rings) {
        // The five rings are staggered by 1/5 of a cycle, and one cycle takes about 1.8 s. The
        // radius grows from 0.10·w to 0.56·w.
        val phase = ((t * 0.55f + i.toFloat() / rings) % 1f)
        val r = w * (0.10f + phase * 0.46f)
        // Стартуют сильными у самой поверхности, выцветают, расходясь;
        // уверенность по цели яркит всё поле, а не один контур.
        val a = (1f - phase) * (0.10f + strength * 0.34f) * (0.5f + conf * 0.5f)
        if (a <= 0.01f) continue
        // With a start of 12° and a sweep of 156°, only the lower part of each oval is drawn, so
        // the arcs open down into the soil. The oval's centre sits 0.11·r below the surface.
        d.drawArc(
            fieldColor.copy(alpha = a),
            startAngle = 12f,
            sweepAngle = 156f,
            useCenter = false,
            topLeft = Offset(cx - r, surfY - r * 0.34f),
            size = Size(r * 2f, r * 0.9f),
            style = Stroke(width = 1.6f),
        )
    }
}

// --- ШКАЛА ГЛУБИНЫ см ----------------------------------------------------

private fun drawDepthRuler(d: DrawScope, surfY: Float, botY: Float) {
    val x = 30f
    d.drawLine(panelEdge, Offset(x, surfY), Offset(x, botY), strokeWidth = 1.5f)
    // Ticks every 10 cm, with labelled major ticks at 0, 20, 40 and 60. The 60 here has to match
    // MAX_DEPTH_CM, or the ticks will leave the scale.
    for (cm in 0..60 step 10) {
        val y = yOfDepth(cm.toFloat(), surfY, botY)
        val major = cm % 20 == 0
        val len = if (major) 12f else 6f
        d.drawLine(
            if (major) accentDim else panelEdge,
            Offset(x, y), Offset(x + len, y),
            strokeWidth = if (major) 2f else 1f,
        )
        if (major) {
            d.canvasText(
                "$cm", x - 6f, y + 7f, textDim, 20f, TextAnchor.RIGHT,
            )
        }
    }
    d.canvasText("см", x - 6f, surfY - 8f, textDim, 18f, TextAnchor.RIGHT)
}

// --- ПРИЗРАК ЦЕЛИ: силуэт по классу и проявление из шума ----------------

private fun drawTarget(
    d: DrawScope,
    v: Visual,
    cx: Float,
    cy: Float,
    h: Float,
    conf: Float,
    t: Float,
    surfY: Float,
) {
    // Below 2 % confidence with no match, only the search prompt is drawn.
    if (conf < 0.02f && !v.matched) {
        d.canvasText(
            "ПОИСК ЦЕЛИ", cx, (cy + surfY) / 2f, textDim, h * 0.028f,
            letterSpacing = 0.3f, alpha = 0.55f,
        )
        return
    }
    // An unknown class that still has a label is drawn with the COIN silhouette. The caption keeps
    // using v.targetClass, so picture and text can show different classes.
    val tc = if (v.targetClass == TargetClass.UNKNOWN && v.label.isNotBlank()) {
        TargetClass.COIN
    } else v.targetClass
    val col = colorOf(tc)
    val r = h * 0.052f                       // размер контура — масштаб сцены
    val fog = 1f - conf                      // чем хуже уверенность — тем рваней

    // Подсветка грунта вокруг цели и, при уверенной цели, конус над ней.
    val coneTop = surfY
    d.drawCircle(
        Brush.radialGradient(
            listOf(col.copy(alpha = 0.34f * conf), Color.Transparent),
            Offset(cx, cy), r * 4.6f,
        ),
        radius = r * 4.6f,
        center = Offset(cx, cy),
    )
    if (conf > 0.55f) {
        val cone = Path()
        cone.moveTo(cx - r * 0.9f, coneTop)
        cone.lineTo(cx + r * 0.9f, coneTop)
        // The cone's base half-width grows with confidence, reaching 3.6·r at confidence 1.
        cone.lineTo(cx + r * (1.2f + conf * 2.4f), cy)
        cone.lineTo(cx - r * (1.2f + conf * 2.4f), cy)
        cone.close()
        d.drawPath(
            cone,
            Brush.verticalGradient(
                listOf(Color.Transparent, col.copy(alpha = 0.16f * conf)),
                coneTop, cy,
            ),
        )
    }

    // Силуэт: пять бледных дрожащих копий и основной контур поверх.
    // При низкой уверенности (большой fog) копии расходятся сильнее.
    repeat(5) { i ->
        val jx = cos(t * (0.6f + hash01(i, 52)) + hash01(i, 51) * 6.28f) *
            r * fog * (0.5f + hash01(i, 53) * 1.4f)
        val jy = sin(t * (0.6f + hash01(i, 52)) + hash01(i, 51) * 6.28f) *
            r * fog * (0.5f + hash01(i, 53) * 1.4f) * 0.7f
        // The shift goes through the canvas transform, so silhouette keeps drawing at cx, cy.
        d.translate(jx, jy) {
            silhouette(tc, cx, cy, r, col, fill = 0.07f + 0.10f * conf, phase = t)
        }
    }
    // The main contour reaches full opacity at about 95 % confidence.
    d.silhouette(tc, cx, cy, r, col, fill = (conf * 1.05f).coerceIn(0f, 1f), phase = t)

    // Тонкий пунктир опознания вокруг всего — «это цель», а не фон.
    val ring = (1.9f + fog * 2.6f) * r
    d.drawOval(
        col.copy(alpha = 0.30f + 0.30f * conf),
        Offset(cx - ring, cy - ring * 0.62f),
        Size(ring * 2f, ring * 1.24f),
        style = Stroke(1.4f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 9f), (t * 18f) % 17f)),
    )

    // Глубина — выноска справа от контура.
    if (v.depthCm > 0) {
        d.drawLine(
            col.copy(alpha = .6f),
            Offset(cx + ring, cy), Offset(cx + ring + 14f, cy),
            strokeWidth = 1.2f,
        )
        d.canvasText(
            "${v.depthCm} см", cx + ring + 18f, cy + 8f, col,
            h * 0.030f, anchor = TextAnchor.LEFT, bold = true,
        )
    }

    // В матч — короткий импульс поверх контура: цель опознана, а не «шумит».
    if (v.matched && conf > 0.7f) {
        // Negative half-waves are clamped, so the ring flashes for about 0.75 s out of every ≈1.5
        // s.
        val pulse = max(0f, sin(t * 4.2f))
        d.drawCircle(
            col.copy(alpha = 0.22f * pulse * conf),
            r * (2.2f + pulse * 1.6f),
            Offset(cx, cy),
            style = Stroke(2f),
        )
    }
}

// --- ПОДПИСЬ ------------------------------------------------------------

private fun drawCaption(d: DrawScope, v: Visual, conf: Float, h: Float) {
    val y = h * 0.085f
    val name = v.label.ifBlank { "ЦЕЛЬ НЕ ОПОЗНАНА" }.uppercase()
    val nameColor = if (v.matched) colorOf(v.targetClass) else textDim
    d.canvasText(
        name.take(28), d.size.width / 2f, y, nameColor, h * 0.036f,
        bold = true, letterSpacing = 0.12f,
    )
    val sub = buildString {
        append(v.targetClass.title)
        if (v.depthCm > 0) append("  ·  ").append(v.depthCm).append(" см")
        // toInt truncates the value, so 0.999 shows as 99 %.
        append("  ·  ").append((conf * 100).toInt()).append("%")
    }
    d.canvasText(sub, d.size.width / 2f, y + h * 0.032f, textDim, h * 0.024f)
    // Вторая гипотеза — только если у неё есть метка и ненулевая уверенность.
    if (v.altLabel.isNotBlank() && v.altConfidence > 0f) {
        d.canvasText(
            "ИЛИ ${v.altLabel.uppercase()} · ${(v.altConfidence * 100).toInt()}%",
            d.size.width / 2f, y + h * 0.060f,
            if (v.altFerrous) alarm else textDim, h * 0.021f,
            bold = true, letterSpacing = 0.14f,
        )
    }
    // Оценка формы; хаотичная форма красится тревожным цветом.
    if (v.shapeIndex >= 0) {
        d.canvasText(
            "ФОРМА ${v.shapeIndex} · ${v.shapeTitle.uppercase()}",
            d.size.width / 2f,
            y + h * (if (v.altLabel.isNotBlank()) 0.086f else 0.060f),
            if (v.shapeChaotic) alarm else find, h * 0.021f,
            bold = true, letterSpacing = 0.18f,
        )
    }
    // Пометка происхождения: картинка — реконструкция, не снимок грунта.
    d.canvasText(
        "реконструкция по эталону из базы, а не съёмка грунта",
        d.size.width / 2f, d.size.height - 6f, textDim, h * 0.019f, alpha = 0.6f,
    )
    // Тон и сигнал — мелким левым инфо-блоком.
    if (v.peakHz > 1f) {
        d.canvasText(
            "тон ${v.peakHz.toInt()} Гц", 12f, h * 0.035f, textDim, h * 0.021f,
            anchor = TextAnchor.LEFT, alpha = 0.75f,
        )
    }
    d.canvasText(
        "сигнал ${(v.level * 100).toInt()}%", 12f, h * 0.062f, textDim, h * 0.021f,
        anchor = TextAnchor.LEFT, alpha = 0.75f,
    )
}
