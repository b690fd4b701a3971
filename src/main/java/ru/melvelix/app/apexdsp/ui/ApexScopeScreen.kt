/*
 * Shows the stored signatures as a checklist and draws the checked ones on a scope canvas:
 * envelopes in the upper pane, cepstral coefficients c1–c4 in the lower pane, with the engine's
 * live level behind them. The checked uids are kept as one newline-joined string. Their order sets
 * each trace's colour and the dash style of its cepstrum rows, so the list dot and the trace
 * always match. The composable acquires the engine when it enters composition and releases it on
 * dispose, and asks the store to load once per entry. SignatureScope receives only the checked
 * signatures that resolve to loaded ones, plus zoom state, and splits the canvas into panes before
 * delegating to the draw helpers.
 */
package ru.melvelix.app.apexdsp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import ru.melvelix.app.apexdsp.ApexEngine
import ru.melvelix.app.apexdsp.Signature
import ru.melvelix.app.apexdsp.SignatureStore
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

/** Apex SignatureScope — осциллографическая витрина подписей: огибающая + кепстры. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ApexScopeScreen(onBack: () -> Unit) = Skinned(apexSkin) {
    val skin = LocalSkin.current
    val ctx = LocalContext.current

    // Keyed on Unit, so the load request runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { SignatureStore.ensureLoaded(ctx) }
    DisposableEffect(Unit) {
        // Every acquire here is paired with the release in onDispose, which runs when the screen
        // leaves composition.
        ApexEngine.acquire(ctx)
        onDispose { ApexEngine.release() }
    }

    val signatures by SignatureStore.items.collectAsState()
    val status by ApexEngine.status.collectAsState()

    // выбранные uid хранятся одной строкой через '\n' — так их переживает rememberSaveable
    var selectedUids by rememberSaveable { mutableStateOf("") }
    // This recomputes only when the string changes. Splitting an empty string gives one blank
    // element, which the filter drops, so "" means no selection.
    val selected = remember(selectedUids) {
        selectedUids.split('\n').filter { it.isNotBlank() }
    }
    val zoomState = rememberZoomState()
    var showEnvelope by rememberSaveable { mutableStateOf(true) }
    var showCepstrum by rememberSaveable { mutableStateOf(true) }

    // picked follows the order of selection, so a trace takes the colour of its dot in the list.
    // Uids with no loaded signature drop out.
    val picked = selected.mapNotNull { uid -> signatures.find { it.meta.uid == uid } }

    ScreenBackdrop {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            // ── top bar ──
            Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "назад", tint = skin.gold, modifier = Modifier.size(26.dp))
                    }
                    Text("Apex · SignatureScope", color = skin.gold, fontSize = 20.sp,
                        fontFamily = ustavFamily, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(10.dp))
                    SkinToggle()
                }
                Text(
                    "вид подписи глазом · как DTW-выравнивание видит сигнал",
                    color = skin.onSurfaceDim, fontSize = 12.sp, fontFamily = poluustavFamily,
                    modifier = Modifier.padding(start = 48.dp),
                )
            }

            // The engine banner appears only when status reports the engine is not on device.
            if (!status.onDevice) {
                Bubble("Apex ${status.engineName} · ${status.detail} (v${status.version})", skin, Dock.Engraved)
                Spacer(Modifier.height(8.dp))
            }

            BreathingPanel {
                ScanLine()
                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                    // чек-лист сигналов для осциллограммы
                    Text("СИГНАЛЫ", color = skin.onSurfaceDim, fontSize = 10.sp,
                        fontFamily = poluustavFamily)
                    if (signatures.isEmpty()) {
                        Text("Подписи ещё не сняты — снимите хоть одну на экране тренировки или записи.",
                            color = skin.onSurfaceDim, fontSize = 12.sp, fontFamily = poluustavFamily)
                    } else {
                        LazyColumn(Modifier.fillMaxWidth()) {
                            items(signatures) { sig ->
                                val checked = sig.meta.uid in selected
                                // indexOf returns -1 for an unchecked row, and traceColor maps
                                // that to textDim. Unchecked rows use panelBorder for the border
                                // and dot, so that colour never shows.
                                val traceC = traceColor(selected.indexOf(sig.meta.uid))
                                Row(
                                    Modifier.fillMaxWidth().padding(vertical = 3.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (checked) skin.panel else Color.Transparent)
                                        .border(1.dp, if (checked) traceC.copy(alpha = 0.8f) else skin.panelBorder, RoundedCornerShape(8.dp))
                                        .clickable {
                                            // Checking appends the uid, so a new pick takes the
                                            // next colour. Unchecking removes it and shifts every
                                            // later pick down one place. For example, with A, B, C
                                            // checked as lock, accentBright, lockGlow, unchecking
                                            // A makes B lock and C accentBright.
                                            selectedUids = (if (checked) selected - sig.meta.uid
                                            else selected + sig.meta.uid).joinToString("\n")
                                        }
                                        .padding(horizontal = 10.dp, vertical = 7.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Box(
                                        Modifier.size(10.dp).clip(CircleShape)
                                            .background(if (checked) traceC else skin.panelBorder)
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(sig.meta.targetName, color = skin.onSurface, fontSize = 14.sp,
                                            fontFamily = ustavFamily, maxLines = 1)
                                        Text(
                                            buildString {
                                                append(sig.meta.cls.title); append(" · ")
                                                append(sig.frames); append(" кадров · ")
                                                append(sig.meta.durationMs); append(" мс")
                                                // A negative shapeIndex means no shape, so the
                                                // suffix is left out.
                                                if (sig.meta.shapeIndex >= 0) { append(" · форма "); append(sig.meta.shapeIndex) }
                                            },
                                            color = skin.onSurfaceDim, fontSize = 11.sp, fontFamily = poluustavFamily,
                                        )
                                    }
                                    // Such a signature is still plotted: drawEnvelope rebuilds its
                                    // level from the cepstrum and marks it "восстановлена".
                                    if (sig.meta.envelope.isEmpty()) {
                                        Text("без огибающей", color = skin.onSurfaceDim.copy(alpha = 0.7f),
                                            fontSize = 10.sp, fontFamily = poluustavFamily)
                                    }
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    // переключатели каналов
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Toggle("огибающая", showEnvelope, onClick = { showEnvelope = !showEnvelope })
                        Toggle("кепстры c1–c4", showCepstrum, onClick = { showCepstrum = !showCepstrum })
                    }

                    Spacer(Modifier.height(10.dp))
                    // This passes picked, not selected, so uids without a loaded signature draw
                    // nothing and do not use up a colour.
                    SignatureScope(
                        signatures = picked,
                        showEnvelope = showEnvelope,
                        showCepstrum = showCepstrum,
                        zoomState = zoomState,
                        modifier = Modifier.fillMaxWidth().height(300.dp).scopeCapsule(),
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Bubble(
                "подпись — финальная обработка сигнала: огибающая (форма во времени) + MFCC-кепстр " +
                    "(спектральный отпечаток, те самые коэффициенты, по которым он сравнивает). " +
                    "тренировка рисует выравнивание DTW живьём; здесь — из чего это выравнивание " +
                    "получается. это не тюнер: ноты и посадка руш не интересуют.",
                skin, Dock.Plain,
            )
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * When on, the chip fills with gold and the text switches to backdropBottom with bold weight. When
 * off, only a faint gold border remains.
 */
@Composable
private fun Toggle(label: String, on: Boolean, onClick: () -> Unit) {
    val skin = LocalSkin.current
    Text(
        label,
        color = if (on) skin.backdropBottom else skin.onSurfaceDim,
        fontSize = 11.sp,
        fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
        fontFamily = poluustavFamily,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (on) skin.gold else Color.Transparent)
            .border(1.dp, skin.gold.copy(alpha = if (on) 1f else 0.4f), RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

/** Цвет трассы по индексу выбора. */
fun traceColor(index: Int): Color = when (index) {
    // Only selection indices 0–3 get distinct colours. The fifth and later picks, and -1, all fall
    // to textDim.
    0 -> lock
    1 -> accentBright
    2 -> lockGlow
    3 -> ferrous
    else -> textDim
}

/**
 * SignatureScope: верх — огибающие (форма во времени), низ — MFCC-кепстры
 * c1–c4 по кадрам.
 */
@Composable
fun SignatureScope(
    signatures: List<Signature>,
    showEnvelope: Boolean,
    showCepstrum: Boolean,
    zoomState: ZoomState,
    modifier: Modifier = Modifier,
) {
    val clock = rememberFrameClock()
    val zoom = zoomState.zoom
    // pan is panX divided by zoom, and every x formula multiplies it back by zoom, so the pixel
    // shift always equals panX. For example, panX -100 at zoom 2 gives pan -50, and pan*zoom is
    // -100 again. Zoom stretches the time axis from x0.
    val pan = zoomState.panX / zoomState.zoom
    Canvas(modifier.canvasZoom(zoomState)) {
        // чтение часов — перерисовка каждый кадр
        @Suppress("UNUSED_EXPRESSION") clock.longValue
        // Every size is scaled against a 700 px short side. A 350 px canvas gives s = 0.5, so
        // padding and text halve.
        val s = size.minDimension / 700f
        // масштаб толщины линий растёт с зумом, но не больше чем в 2.5 раза
        val ui = s * zoom.coerceIn(1f, 2.5f)

        val pad = 16f * s
        val padR = 10f * s
        val caption = 32f * s
        val x0 = 34f * s                       // место под подписи осей
        val w = size.width - x0 - padR
        val totalH = size.height - pad - caption
        // On a canvas too small to hold the axis margins, nothing is drawn.
        if (w <= 0f || totalH <= 0f) return@Canvas

        // With cepstra shown, the envelope pane takes 52% of the height and a 14*s gap separates
        // the panes. For example, totalH 500 and s 1 give envH 260, cepH 226 and cepTop 16+260+14
        // = 290.
        val envH = if (showCepstrum) totalH * 0.52f else totalH
        val cepH = totalH - envH - (if (showCepstrum) 14f * s else 0f)
        val envTop = pad
        val cepTop = pad + envH + 14f * s

        // сетки
        drawScopeGrid(x0, envTop, w, envH, s, "огибающая")
        if (showCepstrum) drawScopeGrid(x0, cepTop, w, cepH, s, "кепстр (что видит DTW)")

        // All traces share one frame count so their time axes line up. It is the longest
        // signature, raised to 160 when the live envelope is on, and never below 8. For example,
        // signatures of 120 and 90 frames give 160 with envelope on and 120 with it off. The floor
        // of 8 keeps frames-1 from being zero in the x divisions.
        val frames = maxOf(signatures.maxOfOrNull { it.frames } ?: 0, if (showEnvelope) 160 else 0, 8)

        // клип под осциллограф, чтоб трассы не вылезали за рамку
        val cs = drawContext.size
        // The save, clip and restore are wrapped in try/finally so the clip, which spans both
        // panes, never reaches the axis labels drawn afterwards, even if a trace throws.
        // drawContext.size is also put back.
        drawContext.canvas.save()
        try {
            drawContext.transform.clipRect(x0, envTop, x0 + w, envTop + totalH, ClipOp.Intersect)
            // живой уровень сигнала с движка
            if (showEnvelope) {
                val visual = ApexEngine.visual
                val path = Path()
                for (i in 0 until frames) {
                    // Index frames-1 of levelAt lands at the left edge and index 0 at the right
                    // edge. Levels are clamped to 0..1, and the 0.92 factor leaves headroom above
                    // the peak.
                    val lv = visual.levelAt(frames - 1 - i).coerceIn(0f, 1f)
                    val fx = x0 + i.toFloat() / (frames - 1) * w * zoom + pan * zoom
                    val fy = envTop + envH - lv * envH * 0.92f
                    if (i == 0) path.moveTo(fx, fy) else path.lineTo(fx, fy)
                }
                drawPath(path, color = textDim.copy(alpha = 0.55f), style = Stroke(1.6f * ui))
            }

            // огибающие выбранных подписей
            signatures.forEachIndexed { idx, sig ->
                val c = traceColor(idx)
                // The same index chooses the envelope colour and the cepstrum dash, so one
                // signature is recognisable in both panes.
                drawEnvelope(sig, c, x0, envTop, w, envH, frames, zoom, pan, ui, idx)
                if (showCepstrum) drawCepstrum(sig, x0, cepTop, w, cepH, frames, zoom, pan, ui, idx)
            }
        } finally {
            drawContext.canvas.restore(); drawContext.size = cs
        }

        // подписи осей
        canvasText("0", x0, size.height - 6f * s, textMain, 23f * s, TextAnchor.LEFT)
        // Each frame is one 512-sample hop at the longest signature's own rate (the live trace's
        // without one): 160 frames at 48000 Hz give 1706 мс, at 16000 Hz 5120 мс.
        val rate = signatures.maxByOrNull { it.frames }?.meta?.sampleRate ?: ApexEngine.status.value.sampleRate
        // The L literal keeps the product in Long arithmetic, since for example 5000 frames times
        // 512000 already exceeds the Int range. The division truncates to whole milliseconds.
        canvasText("${(frames * 512_000L / rate)} мс", x0 + w, size.height - 6f * s, textMain,
            23f * s, TextAnchor.RIGHT)
        // The zoom badge is hidden until zoom exceeds 1.02, so near-1 values from gestures do not
        // show "×1.0".
        if (zoom > 1.02f) canvasText("×%.1f".format(zoom), x0 + w / 2f,
            size.height - 6f * s, accent, 23f * s, bold = true)

        // The placeholder appears only when nothing is plotted, because with the envelope on the
        // live trace always fills the upper pane.
        if (signatures.isEmpty() && !showEnvelope) {
            canvasText("НЕТ ДАННЫХ", x0 + w / 2f, envTop + envH / 2f, textDim, 32f * s,
                letterSpacing = 0.3f, alpha = 0.6f)
        }
    }
}

/**
 * Fills the pane, then draws three solid horizontal lines at quarters and seven dashed vertical
 * lines at eighths. It finishes with the border and the title in the top-left corner.
 */
private fun DrawScope.drawScopeGrid(x: Float, y: Float, w: Float, h: Float, s: Float, title: String) {
    drawRect(panelDeep.copy(alpha = 0.55f), topLeft = androidx.compose.ui.geometry.Offset(x, y),
        size = androidx.compose.ui.geometry.Size(w, h))
    for (i in 1 until 4) {
        val gy = y + h * i / 4f
        drawLine(panelEdge.copy(alpha = 0.5f), androidx.compose.ui.geometry.Offset(x, gy),
            androidx.compose.ui.geometry.Offset(x + w, gy), 1f * s)
    }
    for (i in 1 until 8) {
        val gx = x + w * i / 8f
        drawLine(panelEdge.copy(alpha = 0.35f), androidx.compose.ui.geometry.Offset(gx, y),
            androidx.compose.ui.geometry.Offset(gx, y + h), 1f * s,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * s, 7f * s)))
    }
    drawRect(panelEdge, topLeft = androidx.compose.ui.geometry.Offset(x, y),
        size = androidx.compose.ui.geometry.Size(w, h), style = Stroke(1.2f * s))
    canvasText(title, x + 7f * s, y + 20f * s, textDim, 20f * s,
        TextAnchor.LEFT, alpha = 0.85f)
}

/**
 * Plots one signature's smoothed level as a stroked curve with a glow and a gradient fill, and
 * marks its peak with a dot and a dashed drop line. traceIdx is not read here.
 */
private fun DrawScope.drawEnvelope(
    sig: Signature, c: Color, x0: Float, top: Float, w: Float, h: Float,
    frames: Int, zoom: Float, pan: Float, s: Float, traceIdx: Int,
) {
    val n = sig.frames
    // A signature with fewer than two frames has no segment to draw and is skipped.
    if (n < 2) return
    val stored = sig.meta.envelope
    // A stored envelope shorter than the frame count, including an empty one, is ignored
    // completely. The whole curve is then rebuilt from derivedLevel.
    val synthetic = stored.size < n       // своей огибающей нет — восстанавливаем по кепстру
    // сглаживание скользящим средним: окно 3 кадра, у восстановленной — 5
    val level = FloatArray(n)
    val r = if (synthetic) 2 else 1
    // At the edges the window is cut short and cnt counts only in-range frames. For example, i = 0
    // with r = 1 averages frames 0 and 1. cnt is never zero because k = i is always in range.
    for (i in 0 until n) {
        var sum = 0f
        var cnt = 0
        for (k in (i - r)..(i + r)) {
            if (k !in 0 until n) continue
            sum += if (synthetic) derivedLevel(sig, k) else stored[k].coerceIn(0f, 1f)
            cnt++
        }
        level[i] = sum / cnt
    }
    // x uses the shared frames, not n, so a shorter signature ends before the right edge instead
    // of being stretched.
    fun xAt(i: Int) = x0 + i.toFloat() / (frames - 1) * w * zoom + pan * zoom
    fun yAt(i: Int) = top + h - level[i] * h * 0.92f

    val path = Path()
    val fill = Path()                      // огибающая + закрытая полоса до базы — заливка
    path.moveTo(xAt(0), yAt(0))
    fill.moveTo(xAt(0), top + h); fill.lineTo(xAt(0), yAt(0))
    // Each earlier point acts as the control point and the midpoint to the next point is the
    // endpoint, which rounds the corners. The final lineTo reaches the last real point.
    for (i in 1 until n) {
        val cx = (xAt(i - 1) + xAt(i)) / 2f
        val cy = (yAt(i - 1) + yAt(i)) / 2f
        path.quadraticTo(xAt(i - 1), yAt(i - 1), cx, cy)
        fill.quadraticTo(xAt(i - 1), yAt(i - 1), cx, cy)
    }
    path.lineTo(xAt(n - 1), yAt(n - 1))
    // The fill path follows the same curve and then closes down to the pane's baseline at top + h,
    // so the gradient sits under the trace.
    fill.lineTo(xAt(n - 1), yAt(n - 1)); fill.lineTo(xAt(n - 1), top + h); fill.close()

    drawPath(fill, brush = androidx.compose.ui.graphics.Brush.verticalGradient(
        listOf(c.copy(alpha = 0.26f), c.copy(alpha = 0.02f)), top, top + h))
    // полупрозрачное свечение под основной линией
    drawPath(path, c.copy(alpha = 0.18f), style = Stroke(7f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawPath(path, c, style = Stroke(2.6f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))

    // пик огибающей
    var pi = 0
    var pv = 0f
    // The strict comparison keeps the first of equal maxima. An all-zero level leaves pi = 0,
    // placing the marker at frame 0 on the baseline.
    for (i in 0 until n) if (level[i] > pv) { pv = level[i]; pi = i }
    val px = xAt(pi); val py = yAt(pi)
    drawCircle(c.copy(alpha = 0.3f), 9f * s, androidx.compose.ui.geometry.Offset(px, py))
    drawCircle(c, 4.5f * s, androidx.compose.ui.geometry.Offset(px, py))
    drawLine(c.copy(alpha = 0.4f), androidx.compose.ui.geometry.Offset(px, py),
        androidx.compose.ui.geometry.Offset(px, top + h), 1f * s,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * s, 4f * s)))

    // This label tells the reader that the curve was rebuilt from the cepstrum rather than read
    // from a stored envelope.
    if (synthetic) canvasText("восстановлена", x0 + w - 6f * s, top + 16f * s, c,
        15f * s, TextAnchor.RIGHT, alpha = 0.7f)
}

/**
 * mfcc is laid out frame by frame, with coeffs values per frame. c0 is skipped. The root of the
 * summed squares of c1 and later is divided by 6 and clamped. For example, c1 = 3, c2 = 4 and the
 * rest 0 give sqrt(25) = 5, which maps to about 0.83.
 */
private fun derivedLevel(sig: Signature, frame: Int): Float {
    // энергия кепстра c1…cN кадра, нормированная в [0,1]
    var e = 0f
    for (i in 1 until sig.coeffs) { val v = sig.mfcc[frame * sig.coeffs + i]; e += v * v }
    return sqrt(e).let { (it / 6f).coerceIn(0f, 1f) }
}

private fun DrawScope.drawCepstrum(
    sig: Signature, x0: Float, top: Float, w: Float, h: Float,
    frames: Int, zoom: Float, pan: Float, s: Float, traceIdx: Int,
) {
    // band-ряды: для выбранной подписи рисуем до c1–c4, каждая свой ряд
    val n = sig.frames
    if (n < 2) return
    // At most four rows are drawn, starting from c1. With coeffs of 1 or less, the range 1..bands
    // is empty and no row is drawn.
    val bands = min(4, sig.coeffs - 1)
    val rowH = h / bands
    for (c in 1..bands) {
        // Each row is centred in its slice. For example, h 226 with four bands gives rowH 56.5, so
        // the c1 centre line sits at top + 28.25.
        val by = top + (c - 0.5f) * rowH
        // каждый ряд — своя трасса со своим цветом
        val bandColor = cepColor(c)
        val path = Path()
        for (i in 0 until n) {
            // Values are divided by 4 and clamped to ±1, so ±4 reaches 42% of the row height above
            // or below the centre line. Anything larger is flattened at that level.
            val v = sig.mfcc[i * sig.coeffs + c] / 4f
            val cv = v.coerceIn(-1f, 1f)
            val fx = x0 + i.toFloat() / (frames - 1) * w * zoom + pan * zoom
            val fy = by - cv * rowH * 0.42f
            if (i == 0) path.moveTo(fx, fy) else path.lineTo(fx, fy)
        }
        // The colour identifies the coefficient and the dash identifies the signature. Two
        // signatures therefore share row colours and differ only in their dash pattern.
        drawPath(path, bandColor.copy(alpha = 0.9f), style = Stroke(1.6f * s,
            pathEffect = traceDash(traceIdx, s)))
        drawLine(panelEdge.copy(alpha = 0.4f), androidx.compose.ui.geometry.Offset(x0, by),
            androidx.compose.ui.geometry.Offset(x0 + w, by), 0.8f * s)
        canvasText("c$c", x0 + 5f * s, by - 4f * s, bandColor, 17f * s, TextAnchor.LEFT, alpha = 0.9f)
    }
    abs(0f)
}

/**
 * Matches traceColor for 1–3, but uses traceBlue for c4 instead of ferrous.
 */
private fun cepColor(k: Int): Color = when (k) {
    1 -> lock
    2 -> accentBright
    3 -> lockGlow
    4 -> traceBlue
    else -> textDim
}

/**
 * Trace 0 and every index above 3 stay solid. Dash lengths scale with the stroke scale passed in,
 * so patterns keep their proportions under zoom.
 */
private fun traceDash(index: Int, ui: Float): PathEffect? = when (index) {
    1 -> PathEffect.dashPathEffect(floatArrayOf(11f * ui, 6f * ui))
    2 -> PathEffect.dashPathEffect(floatArrayOf(2.5f * ui, 5f * ui))
    3 -> PathEffect.dashPathEffect(floatArrayOf(13f * ui, 4f * ui, 3f * ui, 4f * ui))
    else -> null
}
