/*
 * Runs the screen for a walked survey of a rectangular plot with one phone, lane by lane. While
 * the screen is shown it holds the engine and the session's step tracker, and it feeds engine
 * hits, new shapes and a level sample every 100 ms into the shared SurveySession. The session's
 * phase flow decides what is drawn: the setup form, or the map with its stats and the one main
 * button that fits the phase. User actions go back to the session as calls (start,
 * confirmMeasureStep, startLane, cancel). When the phase reaches DONE the session is saved, and a
 * JPEG of the plan can be shared.
 */
package ru.melvelix.app.apexdsp.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.melvelix.app.apexdsp.ApexEngine
import ru.melvelix.app.apexdsp.survey.SurveySession
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

/**
 * Ходовая съёмка прямоугольной площадки одним телефоном, змейкой.
 *
 * Положение на площадке считается по шагам.
 */

@Composable
fun SurveyScreen(onBack: () -> Unit) = Skinned(apexSkin) {
    val skin = localSkin.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // remember keeps the session from the first composition, so recompositions do not call get
    // again.
    val session = remember { SurveySession.get(ctx) }
    // Both flows are collected as Compose state, so each phase change or new detection list
    // recomposes the screen. targets feeds the map and the target count in StatsRow.
    val phase by session.phase.collectAsState()
    val targets by session.detections.collectAsState()

    // rememberSaveable keeps the chosen tab across configuration changes. The default is true, so
    // the map tab opens first.
    var showMapTab by rememberSaveable { mutableStateOf(true) }
    // Two zoom states: previewZoom is used while SCANNING and zoom in every other phase. Both are
    // reset when a survey starts.
    val zoom = rememberZoomState()
    val previewZoom = rememberZoomState()
    // Set only by shotJpeg. Plain remember, so the message is lost on configuration change.
    var msg by remember { mutableStateOf<String?>(null) }

    // --- настройка ---
    var width by rememberSaveable { mutableStateOf("10") }
    // The form fields stay raw strings so partial input such as "0," can be typed. They are parsed
    // only when the survey starts.
    var length by rememberSaveable { mutableStateOf("10") }
    var step by rememberSaveable { mutableStateOf("0.5") }
    // Pushed into session.onPole by the effect keyed on it, and also passed to session.start.
    var phoneOnPole by rememberSaveable { mutableStateOf(true) }

    // Keyed on Unit, so this runs once when the screen enters composition. Every acquire is paired
    // with the release in onDispose. Each step displacement reported by the tracker goes straight
    // to session.onStep. On dispose the tracker stops before the engine is released.
    DisposableEffect(Unit) {
        ApexEngine.acquire(ctx)
        session.tracker.start { dx, dy -> session.onStep(dx, dy) }
        onDispose {
            session.tracker.stop()
            ApexEngine.release()
        }
    }

    // The engine's findings reach the session as the steps do: each hit is pinned at the cursor,
    // each new response shape that no signature named is marked, and the signal level samples the
    // field under the cursor. The session keeps only what comes while a lane is walked. The engine
    // renews its hit on every match until the target is passed, so only the first of a run is one.
    LaunchedEffect(Unit) {
        // Holds the previous emission, so a hit is added only when the flow goes from null to
        // non-null. Example: emissions null, h1, h1', null, h2 give two addHit calls, for h1 and
        // h2. The level is read at the moment of the hit.
        var last: ApexEngine.Hit? = null
        ApexEngine.hit.collect { h -> if (h != null && last == null) session.addHit(h, ApexEngine.visual.level); last = h }
    }
    LaunchedEffect(Unit) {
        // Starts from the current marker, so a shape recorded before the screen opened is not
        // counted as new.
        var shapeSeen = ApexEngine.lastShapeAt
        while (true) {
            // Polls about ten times a second. delay is cancellable, so the loop ends when the
            // effect leaves composition.
            delay(100)
            val v = ApexEngine.visual
            session.sample(v.level)
            // A changed marker with a negative shapeIndex adds nothing. The marker is still taken
            // up below, so that shape is dropped and not retried.
            if (ApexEngine.lastShapeAt != shapeSeen && v.shapeIndex >= 0) session.addUnknown(v.shapeIndex, v.level)
            shapeSeen = ApexEngine.lastShapeAt
        }
    }

    // Runs at first composition and again on each toggle of the pole setting.
    LaunchedEffect(phoneOnPole) {
        session.onPole = phoneOnPole
    }

    // Runs each time the phase becomes DONE. It also runs at first composition if the session is
    // already DONE when the screen opens.
    LaunchedEffect(phase) {
        if (phase == SurveySession.Phase.DONE) session.save()
    }

    // Снимок плана площадки в JPEG и отправка его через системный выбор приложения.
    fun shotJpeg(): Job = scope.launch {
        // msg receives either the size line or the exception message. The coroutine runs in the
        // screen's scope.
        msg = try {
            // A blank plot title falls back to a fixed caption for the image.
            val f = SurveyExport.planJpeg(ctx, session.plot, session.field,
                session.detections.value, session.plot.title.ifBlank { "Съёмка площадки" })
            // The authority string must match the FileProvider declared for the app. A file
            // outside its configured paths throws, and the catch below turns that into the
            // message.
            val uri = FileProvider.getUriForFile(
                ctx, "${ctx.packageName}.fileprovider", f)
            // A failure to open the chooser is swallowed, so the saved-file message still shows.
            runCatching {
                ctx.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "Снимок площадки"))
            }
            "Снимок: ${f.name} (${f.length() / 1024} КБ)"
        } catch (e: Exception) {
            // Exceptions without a message fall back to a fixed text.
            e.message ?: "Не вышло сохранить снимок"
        }
    }

    ScreenBackdrop {
        Column(Modifier.fillMaxSize()) {
            Spacer(Modifier.statusBarsPadding().height(8.dp))
            Text(
                "РОБОТ-СЪЁМКА",
                Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                color = skin.gold, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = ustavFamily, letterSpacing = 3.sp,
            )

            // CALIBRATING and SCANNING both count as running. STARTING is tracked apart because it
            // gets its own button.
            val running = phase == SurveySession.Phase.CALIBRATING ||
                phase == SurveySession.Phase.SCANNING
            val starting = phase == SurveySession.Phase.STARTING
            val engineError = ApexEngine.error
            // The engine error is shown only outside running, starting and DONE, so it does not
            // cover a survey in progress or a finished one.
            if (engineError != null && !running && !starting &&
                phase != SurveySession.Phase.DONE) {
                Text(
                    "Детектор не включился: $engineError",
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    textAlign = TextAlign.Center, color = crushed, fontSize = 12.sp,
                    fontFamily = poluustavFamily,
                )
            }

            // Пока съёмка идёт или закончена, к настройке не переключаемся.
            val frozen = phase == SurveySession.Phase.DONE || running || starting
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Taps on the setup tab are ignored while frozen. The map tab can always be
                // chosen.
                ViewTab("НАСТРОЙКА", !showMapTab) { if (!frozen) showMapTab = false }
                ViewTab("КАРТА", showMapTab) { showMapTab = true }
            }

            if (!showMapTab) {
                // Each field is parsed after replacing a comma with a dot. Empty or unparsable
                // text falls back to 10, 10 and 0.5. Example: "12,5" gives 12.5, and "abc" gives
                // 10.0. After start the view switches to the map.
                SetupForm(
                    width, length, step, phoneOnPole,
                    onWidth = { width = it }, onLength = { length = it }, onStep = { step = it },
                    onPhoneToggle = { phoneOnPole = it },
                    onStart = {
                        zoom.reset(); previewZoom.reset()
                        session.start(
                            width.replace(',', '.').toDoubleOrNull() ?: 10.0,
                            length.replace(',', '.').toDoubleOrNull() ?: 10.0,
                            step.replace(',', '.').toDoubleOrNull() ?: 0.5,
                            phoneOnPole,
                        )
                        showMapTab = true
                    },
                )
                // Leaves the Column lambda, so everything below is composed only on the map tab.
                return@Column
            }

            StatsRow(session, targets.size, phase)
            // Shows the session's own error text, separate from the engine error above.
            session.error?.let {
                Text(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    textAlign = TextAlign.Center, color = crushed, fontSize = 12.sp,
                    fontFamily = poluustavFamily)
            }

            // weight(1f) gives the framed map all the height left between the stats and the
            // buttons.
            Column(
                Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 6.dp)
                    .fillMaxWidth()
                    .border(1.dp, skin.gold, RoundedCornerShape(8.dp))
                    .padding(2.dp),
            ) {
                // The walking hint appears only while running. Its wording depends on whether the
                // phase is calibration or lane scanning.
                if (running) Text(
                    if (phase == SurveySession.Phase.CALIBRATING)
                        "Поставьте телефон и пройдите эталонные 10 м по прямой"
                    else "Идите зигзагом; каждая пройденная линия обновляет азимутную строку",
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    textAlign = TextAlign.Center, color = skin.onSurfaceDim,
                    fontSize = 11.sp, fontFamily = poluustavFamily,
                )
                // tracking is on only while SCANNING. The preference values are read again on
                // every recomposition of this screen.
                SurveyMap(
                    plot = session.plot, field = session.field,
                    positions = session.positions, targets = targets,
                    tracking = phase == SurveySession.Phase.SCANNING,
                    onTap = { /* точка берётся из шагов, ручка не нужна */ },
                    zoom = if (phase == SurveySession.Phase.SCANNING) previewZoom else zoom,
                    heading = session.heading,
                    useMsip = ApexPrefs.useMsip(ctx),
                    msipAgcDb = ApexPrefs.msipAgcDb(ctx),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }
            msg?.let {
                Text(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    textAlign = TextAlign.Center, color = skin.gold, fontSize = 12.sp,
                    fontFamily = poluustavFamily)
            }

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
                    .navigationBarsPadding(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The shared weight splits the row equally. In DONE the return and snapshot
                // buttons each take half.
                val btn = Modifier.weight(1f).height(52.dp)
                // Branch order matters. CALIBRATING must be matched before running, because
                // running also covers CALIBRATING and would otherwise show the stop button. SETUP
                // shows no main button.
                when {
                    // A dimmed label with no click handler, so nothing can be pressed while the
                    // session starts.
                    phase == SurveySession.Phase.STARTING -> Text("ЗАПУСК…",
                        btn.alpha(0.7f).clip(RoundedCornerShape(10.dp))
                            .background(skin.gold.copy(alpha = 0.15f))
                            .padding(vertical = 14.dp),
                        textAlign = TextAlign.Center, color = skin.gold, fontSize = 14.sp,
                        fontFamily = ustavFamily, fontWeight = FontWeight.SemiBold)
                    // Confirms the reference walk of 10 m that the session measures steps against.
                    phase == SurveySession.Phase.CALIBRATING -> Text("ОТМЕТИТЬ 10 м",
                        btn.clip(RoundedCornerShape(10.dp))
                            .background(skin.gold).clickable { session.confirmMeasureStep() }
                            .padding(vertical = 14.dp),
                        textAlign = TextAlign.Center, color = skin.backdropBottom, fontSize = 14.sp,
                        fontFamily = ustavFamily, fontWeight = FontWeight.Bold)
                    // Reached only for SCANNING, because CALIBRATING is caught by the branch
                    // above.
                    running -> Text("ОСТАНОВИТЬ",
                        btn.clip(RoundedCornerShape(10.dp))
                            .background(crushed.copy(alpha = 0.85f))
                            .clickable { session.cancel() }.padding(vertical = 14.dp),
                        textAlign = TextAlign.Center, color = skin.onSurface, fontSize = 14.sp,
                        fontFamily = ustavFamily, fontWeight = FontWeight.SemiBold)
                    // Between lanes the walker stands at the start of the next one and opens it.
                    phase == SurveySession.Phase.READY -> Text("НАЧАТЬ ПРОХОД ${session.lane + 1}",
                        btn.clip(RoundedCornerShape(10.dp))
                            .background(skin.gold).clickable { session.startLane() }
                            .padding(vertical = 14.dp),
                        textAlign = TextAlign.Center, color = skin.backdropBottom, fontSize = 14.sp,
                        fontFamily = ustavFamily, fontWeight = FontWeight.Bold)
                    // Cancels the session and switches to the setup tab.
                    phase == SurveySession.Phase.DONE -> Text("ВЕРНУТЬСЯ",
                        btn.clip(RoundedCornerShape(10.dp))
                            .background(skin.gold.copy(alpha = 0.85f))
                            .clickable { session.cancel(); showMapTab = false }.padding(vertical = 14.dp),
                        textAlign = TextAlign.Center, color = skin.backdropBottom, fontSize = 14.sp,
                        fontFamily = ustavFamily, fontWeight = FontWeight.Bold)
                }
                // The snapshot is offered only once the survey is DONE, next to the return button.
                if (phase == SurveySession.Phase.DONE) Text("СНИМОК",
                    btn.clip(RoundedCornerShape(10.dp))
                        .border(1.dp, skin.gold, RoundedCornerShape(10.dp))
                        .clickable { shotJpeg() }.padding(vertical = 14.dp),
                    textAlign = TextAlign.Center, color = skin.gold, fontSize = 14.sp,
                    fontFamily = ustavFamily, fontWeight = FontWeight.SemiBold)
            }
            // Below the buttons: its full width inside their Row left them none.
            BackRow(onBack)
        }
    }
}

/**
 * Draws one line of progress: the phase text, the current step length and the target count. along,
 * lane and stepLength are read straight from the session, and the frame clock read below makes the
 * line refresh on every frame. Example in SCANNING: lane 0 of 8 with along 3.456 shows "проход 1/8
 * · 3.5 м".
 */
@Composable
private fun StatsRow(session: SurveySession, targets: Int, phase: SurveySession.Phase) {
    val skin = localSkin.current
    // The frame clock is the only state here that changes on every frame.
    val tick by rememberFrameClock()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Чтение кадровых часов перерисовывает строку каждый кадр.
        @Suppress("UNUSED_EXPRESSION") tick
        val along = session.along
        Text(when (phase) {
            // lane is zero-based, so one is added for display.
            SurveySession.Phase.SCANNING -> "проход ${session.lane + 1}/${session.plot.laneCount} · %.1f м".format(along)
            SurveySession.Phase.CALIBRATING -> "идите ровно 10 м и нажмите кнопку"
            SurveySession.Phase.DONE -> "съёмка закончена"
            else -> "встаньте в начало прохода ${session.lane + 1}"
        }, Modifier.weight(1f), color = skin.onSurfaceDim, fontSize = 12.sp,
            fontFamily = poluustavFamily, maxLines = 1)
        // Two decimals. Example: 0.7 shows as "шаг 0.70 м".
        Text("шаг %.2f м".format(session.stepLength),
            color = skin.onSurfaceDim, fontSize = 11.sp, fontFamily = poluustavFamily)
        // targets is the size of the detection list passed in by the caller.
        Text("целей $targets", color = find, fontSize = 12.sp, fontFamily = poluustavFamily)
    }
}

/**
 * A stateless form: every value comes from the caller and every edit goes back through a callback.
 * The ColumnScope receiver is needed for weight(1f), which lets the form fill the space under the
 * tabs and scroll inside it.
 */
@Composable
private fun ColumnScope.SetupForm(
    width: String, length: String, step: String, phoneOnPole: Boolean,
    onWidth: (String) -> Unit, onLength: (String) -> Unit, onStep: (String) -> Unit,
    onPhoneToggle: (Boolean) -> Unit, onStart: () -> Unit,
) {
    val skin = localSkin.current
    Column(
        Modifier.weight(1f).verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Разметьте площадку колышками и введите её размеры. Съёмка идёт змейкой: вдоль прохода, разворот, обратно. Спутник не нужен — положение считается по шагам, а на каждом развороте защёлкивается на известную линию.",
            color = skin.onSurfaceDim, fontSize = 13.sp, fontFamily = poluustavFamily)
        Spacer(Modifier.height(14.dp))
        // The width and length fields share one row in two equal columns.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Две равные колонки.
            Box(Modifier.weight(1f)) {
                NumField("Ширина, м", width, onWidth)
            }
            Box(Modifier.weight(1f)) {
                NumField("Длина, м", length, onLength)
            }
        }
        Spacer(Modifier.height(8.dp))
        NumField("Шаг между проходами, м", step, onStep)
        Spacer(Modifier.height(6.dp))
        Text("Ставьте примерно 0,8 ширины катушки — с перекрытием, чтобы между проходами не оставалось непрощупанных полос.",
            color = skin.onSurfaceDim.copy(alpha = 0.8f), fontSize = 11.sp, fontFamily = poluustavFamily)
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (phoneOnPole) "телефон на штанге" else "телефон в кармане",
                Modifier.weight(1f), color = skin.onSurface, fontSize = 13.sp,
                fontFamily = poluustavFamily)
            // Flips the flag through the callback. The label above follows once the caller's state
            // changes.
            Text("сменить", Modifier.clickable { onPhoneToggle(!phoneOnPole) },
                color = skin.gold, fontSize = 13.sp, fontFamily = poluustavFamily)
        }
        Text("На штанге видно размах катушки, и отметки ложатся точнее на полметра. В кармане размах не читается, поперечная поправка отключается.",
            color = skin.onSurfaceDim.copy(alpha = 0.8f), fontSize = 11.sp, fontFamily = poluustavFamily)

        Spacer(Modifier.height(18.dp))
        // Only calls onStart. Parsing and the session start happen in the caller.
        Text("НАЧАТЬ СЪЁМКУ", Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp)).background(skin.gold)
            .clickable { onStart() }
            .padding(vertical = 12.dp),
            textAlign = TextAlign.Center, color = skin.backdropBottom, fontSize = 14.sp,
            fontFamily = ustavFamily, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * A single-line outlined field in the skin colours. The number keyboard is only a hint and any
 * text can still be typed, which is why the caller falls back on bad input.
 */
@Composable
private fun NumField(label: String, value: String, onChange: (String) -> Unit) {
    val skin = localSkin.current
    OutlinedTextField(
        value = value, onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, color = skin.onSurfaceDim) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = skin.onSurface, unfocusedTextColor = skin.onSurface,
            cursorColor = skin.gold, focusedBorderColor = skin.gold,
            unfocusedBorderColor = skin.goldShadow,
        ),
    )
}

/**
 * A full-width tappable text that calls onBack.
 */
@Composable
private fun BackRow(onBack: () -> Unit) {
    val skin = localSkin.current
    Text("Назад", Modifier.fillMaxWidth().clickable { onBack() }
        .padding(vertical = 12.dp),
        textAlign = TextAlign.Center, color = skin.gold, fontSize = 14.sp,
        fontFamily = poluustavFamily)
}

/**
 * A tab chip 110 dp wide. The active chip is filled with gold, uses bold text and a full border.
 * An inactive chip is transparent with a faint border.
 */
@Composable
private fun ViewTab(text: String, active: Boolean, onClick: () -> Unit) {
    val skin = localSkin.current
    Text(text, Modifier.width(110.dp).clip(RoundedCornerShape(8.dp))
        .background(if (active) skin.gold else Color.Transparent)
        .border(1.dp, skin.gold.copy(alpha = if (active) 1f else 0.35f),
            RoundedCornerShape(8.dp))
        .clickable { onClick() }
        .padding(vertical = 7.dp),
        textAlign = TextAlign.Center,
        color = if (active) skin.backdropBottom else skin.onSurface,
        fontSize = 12.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
        fontFamily = ustavFamily,
    )
}
