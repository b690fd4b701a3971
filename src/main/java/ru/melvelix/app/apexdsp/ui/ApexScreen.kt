/*
 * Draws the APEX DSP instrument screen in Compose and keeps the shared ApexEngine in step with
 * what the screen holds. Audio permission gates the whole screen. A DisposableEffect keyed on that
 * permission acquires the engine and releases it again. An AudioDeviceCallback bumps a counter on
 * each device change, and an effect watching the counter calls ApexEngine.retry. A saveable demo
 * flag plays the demo into ApexEngine.visual for ten seconds and swaps the live hit for demoHit.
 * The smaller composables below hold little state of their own: they take values and callbacks,
 * and the screen persists each choice through ApexSettings.
 */
package ru.melvelix.app.apexdsp.ui

import android.Manifest
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.melvelix.app.apexdsp.ApexConfig
import ru.melvelix.app.apexdsp.ApexDemo
import ru.melvelix.app.apexdsp.ApexEngine
import ru.melvelix.app.apexdsp.ApexSettings
import ru.melvelix.app.apexdsp.InputSource
import ru.melvelix.app.apexdsp.SignatureMeta
import ru.melvelix.app.apexdsp.SignatureStore
import ru.melvelix.app.apexdsp.dsp.AudioCapture
import ru.melvelix.app.apexdsp.dsp.CaptureFault
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily
import kotlin.math.exp
import kotlin.math.ln

/**
 * Экран прибора APEX DSP: разрешение на запись, выбор входа, статус движка и совпадение.
 */
@Composable
fun ApexScreen(
    onOpenTraining: () -> Unit = {},
    onOpenLibrary: () -> Unit = {},
    onOpenCatalog: () -> Unit = {},
    onOpenSurvey: () -> Unit = {},
    onOpenScope: () -> Unit = {},
) {
    Skinned(apexSkin) {
    val skin = LocalSkin.current
    val context = LocalContext.current
    // The capture object is remembered for the life of this composition, and in this screen it is
    // only asked whether RECORD_AUDIO is already granted.
    val capture = remember { AudioCapture(context) }
    // Seeded once from the current grant, then overwritten by the launcher's result; because it
    // keys the engine effect below, a grant starts the engine without leaving the screen.
    var hasPermission by remember { mutableStateOf(capture.hasPermission()) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission = it
    }

    // Saveable, so the selected mode tab survives recreation, while source and voice are plain
    // remember and are read again from ApexSettings when the screen is rebuilt.
    var mode by rememberSaveable { mutableStateOf(ApexMode.XRAY) }
    var source by remember {
        // The load runs inside the first remember block, before the source is read, and the voice
        // remember on the next line reads ApexSettings after it, so these two blocks must keep
        // this order.
        ApexSettings.load(context)
        mutableStateOf(ApexSettings.source)
    }
    var voice by remember { mutableStateOf(ApexSettings.voice) }
    // Растёт при каждом подключении или отключении аудиоустройства.
    var deviceTick by remember { mutableIntStateOf(0) }
    var demo by rememberSaveable { mutableStateOf(false) }

    // The status, the hit and the library are StateFlows collected into state, so any emission
    // recomposes the strip, the match line and the template count.
    val status by ApexEngine.status.collectAsState()
    val hit by ApexEngine.hit.collectAsState()
    val library by SignatureStore.items.collectAsState()

    // Runs once per entry into composition; the collected library size is what StatusStrip shows
    // as the right-hand count.
    LaunchedEffect(Unit) { SignatureStore.load(context) }

    DisposableEffect(hasPermission) {
        // The held copy freezes the value this effect run saw, so dispose releases only if this
        // same run acquired. Example: false at start means nothing is acquired; on grant the old
        // run disposes without a release and the new run acquires; leaving the screen then
        // releases exactly once.
        val held = hasPermission
        if (held) ApexEngine.acquire(context)
        onDispose {
            if (held) ApexEngine.release()
        }
    }

    // Переткнули устройство — переоткрываем вход.
    LaunchedEffect(deviceTick) {
        // The first launch sees 0 and does nothing, so only real device changes reopen the input,
        // and never without permission.
        if (deviceTick > 0 && hasPermission) ApexEngine.retry(context)
    }

    // Показательный захват сам гаснет.
    LaunchedEffect(demo) {
        // Setting demo to false after the wait changes the effect key, which cancels this effect
        // and with it the launched ApexDemo.run child; leaving the screen cancels both in the same
        // way.
        if (demo) {
            // The demo writes the engine's Visual until this effect ends. Demo is saveable, so it
            // survives recreation. The 10 000 ms wait then starts over from zero.
            launch { ApexDemo.run(ApexEngine.visual) }
            delay(10_000)
            demo = false
        }
    }

    // Every device add or remove after the initial report bumps deviceTick, which restarts the
    // rearm effect above.
    DisposableEffect(Unit) {
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val cb = object : AudioDeviceCallback() {
            // Registration first reports the devices already connected; that call is not a change.
            var initial = true

            // Only the first added-devices call is skipped; removals are never skipped, even when
            // one comes before that first report.
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                if (initial) {
                    initial = false
                    return
                }
                // deviceTick is Compose state written from the callback; with a null handler the
                // platform delivers these callbacks on the main looper.
                deviceTick++
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                deviceTick++
            }
        }
        // A null handler selects the main looper for the callbacks, and the onDispose below
        // unregisters the same object so no callback outlives the screen.
        manager.registerAudioDeviceCallback(cb, null)
        onDispose { manager.unregisterAudioDeviceCallback(cb) }
    }

    ScreenBackdrop {
        // Order decides the screen: no permission always shows the plea; the card plea appears
        // only for the CARD source while the engine is stopped and no demo runs; PHONE input and
        // demo mode always reach the instrument column.
        when {
            !hasPermission -> PermissionPlea { launcher.launch(Manifest.permission.RECORD_AUDIO) }
            !demo && source == InputSource.CARD && !status.running -> CardPlea(
                status.fault,
                onRetry = { ApexEngine.retry(context) },
                onUsePhone = { source = InputSource.PHONE; ApexEngine.retry(context) },
                onDemo = { demo = true },
            )
            else -> Column(Modifier.fillMaxSize()) {
                HitHaptics()
                StatusStrip(status, library.size, source, demo)
                // The choice updates screen state and is persisted in the same step; the engine
                // reads the source when it opens the input, so it reopens it.
                SourcePicker(source) { src -> source = src; ApexSettings.setSource(context, src); ApexEngine.retry(context) }
                // Voice changes are stored but do not reopen the input, unlike the source choice
                // above.
                VoiceRow(source, voice) { v -> voice = v; ApexSettings.setVoice(context, v) }
                GainRow()
                // demoHit is rebuilt on every recomposition from the current demo frame, so the
                // match line follows the demo visual while it runs.
                MatchLine(if (demo) demoHit() else hit)
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Mode tabs reuse the source chip style; tapping one only changes the saveable
                    // mode, which the content frame below reads.
                    ApexMode.entries.forEach { m -> SourceChip(m.title, mode == m) { mode = m } }
                }
                InstrumentFrame(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)) {
                    ApexModeContent(mode, ApexEngine.visual)
                }
                // The meter is active while the engine runs or a demo plays, so during a demo it
                // animates even with the engine stopped.
                SignalMeter(ApexEngine.visual, status.running || demo, status.clipping,
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp))
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ActionChip(Icons.Filled.School, "обучение", Modifier.weight(1f), onClick = onOpenTraining)
                    ActionChip(Icons.Filled.CollectionsBookmark, "библиотека", Modifier.weight(1f), onClick = onOpenLibrary)
                    ActionChip(Icons.Filled.Explore, "разведка", Modifier.weight(1f), onClick = onOpenSurvey)
                    ActionChip(Icons.Filled.Timeline, "осциллограф", Modifier.weight(1f), onClick = onOpenScope)
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
    }
}

/** Показательное совпадение по демо-кадру движка. */
internal fun demoHit(): ApexEngine.Hit {
    // Builds a Hit purely from the demo frame's fields; the "demo" and "demo-alt" ids and the
    // fixed "FOIL" class mark it as not coming from the library, and the timestamp is the call
    // time.
    val d = ApexEngine.visual
    val meta = SignatureMeta(
        "demo", d.label, d.targetClass.name,
        depthCm = d.depthCm,
        shapeIndex = d.shapeIndex,
    )
    val altMeta = SignatureMeta("demo-alt", d.altLabel, "FOIL")
    return ApexEngine.Hit(meta, d.confidence, d.distance, System.currentTimeMillis(),
        alt = altMeta, altConfidence = d.altConfidence)
}

@Composable
internal fun MatchLine(hit: ApexEngine.Hit?) {
    val skin = LocalSkin.current
    // A null hit leaves a 22 dp gap equal to the row height below, so the controls under it do not
    // jump when a match appears or clears.
    if (hit == null) {
        Spacer(Modifier.height(22.dp))
        return
    }
    // Truncates rather than rounds: a confidence of 0.876 shows as 87%.
    val pct = (hit.confidence * 100).toInt()
    val ferrous = hit.meta.cls.ferrous
    Row(Modifier.fillMaxWidth().height(22.dp).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "$pct%",
            color = if (ferrous) Ferrous else Find,
            fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = ustavFamily,
        )
        val nameBits = buildString {
            append(hit.meta.targetName)
            // Depth is appended only when positive, so depth 12 gives "name · 12 см" and depth 0
            // shows the name alone.
            if (hit.meta.depthCm > 0) append(" · ${hit.meta.depthCm} см")
        }
        Text(
            text = nameBits,
            modifier = Modifier.weight(1f),
            color = skin.onSurface, fontSize = 14.sp, fontFamily = ustavFamily,
            maxLines = 1,
        )
        if (hit.hasAlt) {
            // The !! relies on hasAlt being true only when alt is set.
            val alt = hit.alt!!
            Text(
                text = "или ${alt.targetName} ${(hit.altConfidence * 100).toInt()}%",
                color = if (hit.altWarns) Alarm else skin.onSurfaceDim,
                fontSize = 11.sp,
                fontFamily = poluustavFamily,
                maxLines = 1,
            )
        } else {
            // Shown only when there is no alternative; String.format uses the default locale, so
            // 0.4567 prints as "DTW 0.46" or "DTW 0,46" depending on it.
            Text(
                text = "DTW %.2f".format(hit.distance),
                color = skin.onSurfaceDim,
                fontSize = 11.sp,
                fontFamily = poluustavFamily,
            )
        }
    }
}

@Composable
internal fun SourcePicker(source: InputSource, onSource: (InputSource) -> Unit) {
    val skin = LocalSkin.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "вход",
            color = skin.onSurfaceDim,
            fontSize = 11.sp,
            fontFamily = poluustavFamily,
        )
        // Clicking the chip that is already selected still calls onSource, which in ApexScreen
        // persists the source and reopens the input again.
        SourceChip("звуковая карта", source == InputSource.CARD) { onSource(InputSource.CARD) }
        SourceChip("микрофон телефона", source == InputSource.PHONE) { onSource(InputSource.PHONE) }
    }
}

@Composable
internal fun VoiceRow(source: InputSource, voice: Boolean, onVoice: (Boolean) -> Unit) {
    val skin = LocalSkin.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "голос",
            color = skin.onSurfaceDim,
            fontSize = 11.sp,
            fontFamily = poluustavFamily,
        )
        // Voice choices exist only for card input; on the phone microphone the row shows the
        // reason instead, that the tone would whistle.
        if (source == InputSource.CARD) {
            SourceChip("свой тон", voice) { onVoice(true) }
            SourceChip("молчит", !voice) { onVoice(false) }
            if (voice) {
                val context = LocalContext.current
                // The volume state is created only while voice is on, so each time the slider
                // reappears it starts from the stored value; with no range given it spans 0 to 1,
                // and every drag step is persisted.
                var volume by remember { mutableFloatStateOf(ApexSettings.voiceVolume) }
                Slider(
                    value = volume,
                    onValueChange = { volume = it; ApexSettings.setVoiceVolume(context, it) },
                    modifier = Modifier.weight(1f),
                    colors = SliderDefaults.colors(thumbColor = skin.goldHighlight, activeTrackColor = skin.gold,
                        inactiveTrackColor = skin.panelBorder),
                )
            }
        } else {
            Text(
                text = "только со звуковой картой: через микрофон телефона он даст свист",
                color = skin.onSurfaceDim.copy(alpha = 0.75f),
                fontSize = 10.sp,
                fontFamily = poluustavFamily,
            )
        }
    }
}

@Composable
private fun SourceChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val skin = LocalSkin.current
    // A selected chip fills with gold, takes the backdrop color for its text for contrast, and
    // draws a full-alpha border; an unselected one is transparent with a border at 40% alpha.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) skin.gold else Color.Transparent)
            .border(1.dp, skin.gold.copy(alpha = if (selected) 1f else 0.4f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (selected) skin.backdropBottom else skin.onSurface,
        fontSize = 11.sp,
        fontFamily = poluustavFamily,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

/** Полоса статуса: состояние входа, частота, число отпечатков и приборные лампы. */
@Composable
internal fun StatusStrip(status: ApexEngine.Status, library: Int, source: InputSource, demo: Boolean = false, modifier: Modifier = Modifier) {
    val skin = LocalSkin.current
    Row(modifier.fillMaxWidth().padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Lamp priority is first match wins: demo shows Lock even when the engine has a fault,
        // then a fault or clipping shows Alarm, running shows Lock, and anything else is dim.
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(
            when {
                demo -> Lock
                status.fault != CaptureFault.NONE -> Alarm
                status.clipping -> Alarm
                status.running -> Lock
                else -> TextDim
            }))
        val note = when {
            demo -> "показательный захват · данные не с прибора"
            // A fault with no error text falls back to a fixed "input unavailable" line.
            status.fault != CaptureFault.NONE -> status.error
                ?: "вход недоступен"
            !status.running -> "движок остановлен"
            status.cardName.isNotBlank() -> "${status.cardName} · ${status.source}"
            else -> "микрофон телефона · ${status.source}"
        }
        Text(note,
            color = if (status.fault != CaptureFault.NONE && !demo) Alarm else skin.onSurfaceDim,
            fontSize = 12.sp, fontFamily = poluustavFamily,
            modifier = Modifier.weight(1f),
            maxLines = 1)
        if (status.running && !demo) {
            // Integer division drops the fraction: 44100 Hz shows as 44 and 48000 Hz as 48.
            val khz = status.sampleRate / 1000
            Text("$khz кГц · ${if (status.channels == 1) "моно" else "стерео"}",
                color = skin.onSurfaceDim, fontSize = 11.sp, fontFamily = poluustavFamily)
        }
        // Reads as templates known to the engine over items in the signature library, for example
        // 12/15.
        Text("${status.templates}/$library",
            color = skin.onSurfaceDim, fontSize = 12.sp, fontFamily = poluustavFamily)
    }
    // The lamp row depends only on running, not on demo, so a demo with the engine stopped shows
    // no lamps.
    if (status.running) {
        // Приборные лампы: СИГНАЛ, ПЕРЕГРУЗ и индекс ФОРМЫ (ниже 45 — красным).
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Each lamp's dark flag is the opposite of its alert state: the signal lamp darkens
            // when the input is silent, and the overload lamp darkens when nothing clips.
            Lamp("сигнал", if (status.silent) TextDim else Lock, status.silent)
            Lamp("перегруз", if (status.clipping) Alarm else TextDim,
                !status.clipping)
            // A negative shape index means no value, shown as a dash on a dark lamp; the red
            // threshold uses a strict less-than against the config constant.
            if (status.shapeIndex >= 0) {
                Lamp("форма ${status.shapeIndex}",
                    if (status.shapeIndex < ApexConfig.SHAPE_CHAOS_BELOW) Alarm else Find,
                    dark = false)
            } else Lamp("форма —", TextDim, true)
        }
    }
}

/** Приборная лампа: диск и подпись. Погашенная — приглушённый диск и подпись. */
@Composable
private fun Lamp(label: String, color: Color, dark: Boolean) {
    val skin = LocalSkin.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A dark lamp keeps its color but drops the disk to 30% alpha and switches the label to
        // the dim text color at 60%.
        Box(Modifier.size(7.dp).clip(RoundedCornerShape(4.dp))
            .background(if (dark) color.copy(alpha = 0.3f) else color))
        Spacer(Modifier.width(5.dp))
        Text(
            label,
            color = if (dark) skin.onSurfaceDim.copy(alpha = 0.6f) else color,
            fontSize = 11.sp,
            fontFamily = poluustavFamily,
            maxLines = 1,
        )
    }
}

@Composable
private fun Hint(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier.padding(start = 30.dp, top = 2.dp, end = 14.dp),
        color = color,
        fontSize = 11.sp,
        fontFamily = poluustavFamily,
    )
}

/** Усиление на логарифмической шкале от ×0.25 до ×16. */
@Composable
internal fun GainRow() {
    val skin = LocalSkin.current
    val context = LocalContext.current
    // The first frame shows whatever gain ApexSettings already holds, and the effect then loads
    // the stored settings and overwrites the value once.
    var value by remember { mutableFloatStateOf(ApexSettings.gain) }
    LaunchedEffect(Unit) { ApexSettings.load(context); value = ApexSettings.gain }
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, top = 2.dp, end = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "усиление",
            color = skin.onSurfaceDim,
            fontSize = 11.sp,
            fontFamily = poluustavFamily,
        )
        // The slider moves in natural-log space, so every doubling takes the same travel of about
        // 0.693. The range runs from about -1.386 to 2.773, six doublings from ×0.25 to ×16, and
        // its midpoint of 0.693 maps back through exp to ×2.0.
        Slider(
            value = ln(value.toDouble()).toFloat(),
            onValueChange = {
                value = exp(it.toDouble()).toFloat()
                ApexSettings.setGain(context, value)
            },
            valueRange = ln(0.25).toFloat()..ln(16.0).toFloat(),
            modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
            colors = SliderDefaults.colors(
                thumbColor = skin.goldHighlight,
                activeTrackColor = skin.gold,
                activeTickColor = skin.gold,
                inactiveTrackColor = skin.panelBorder,
                inactiveTickColor = skin.panelBorder,
            ),
        )
        // One decimal place, so ×2.0 at the middle of the slider and ×16.0 at the top.
        Text(
            "×${"%.1f".format(value)}",
            color = skin.gold,
            fontSize = 11.sp,
            fontFamily = poluustavFamily,
        )
    }
}

/** Заглушка вместо сцены, пока звуковая карта не работает: причина, два выхода и показательный захват. */
@Composable
internal fun CardPlea(fault: CaptureFault, onRetry: () -> Unit, onUsePhone: () -> Unit, onDemo: () -> Unit) {
    val skin = LocalSkin.current
    val context = LocalContext.current
    // NONE here means the engine has not started yet and no fault is known, so the text reads as
    // opening the input; the else branch covers every fault not listed.
    val (title, body) = when (fault) {
        CaptureFault.NONE -> "ЗАПУСК ПРИБОРА" to "Открываю вход звуковой карты…"
        CaptureFault.OUTPUT_ONLY -> "ЭТО НЕ ТА КАРТА" to
            "Подключённое устройство умеет только воспроизводить. Нужна звуковая карта USB-C с отдельным микрофонным гнездом — у неё два разъёма, а не один."
        CaptureFault.ROUTED_ELSEWHERE -> "ЗАПИСЬ УШЛА МИМО КАРТЫ" to
            "Система увела вход на другое устройство. Отключите гарнитуру Bluetooth и вставьте карту заново."
        CaptureFault.OPEN_FAILED -> "КАРТА НЕ ОТКРЫЛАСЬ" to
            "Ни один формат записи не подошёл. Попробуйте другую карту: нужна обычная, работающая без драйверов (USB Audio Class)."
        CaptureFault.STREAM_LOST -> "ПОТОК ОБОРВАЛСЯ" to
            "Связь с картой пропала на ходу. Проверьте разъём и кабель."
        else -> "ПОДКЛЮЧИТЕ КАРТУ" to
            "Рабочий тракт — внешняя звуковая карта USB-C с микрофонным входом: только она слышит сам прибор. Воткните карту — модуль запустится сам."
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(26.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Usb, contentDescription = null, modifier = Modifier.size(42.dp), tint = skin.gold)
        Spacer(Modifier.height(12.dp))
        Text(
            title,
            color = skin.gold, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = ustavFamily,
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            body,
            color = skin.onSurfaceDim, fontSize = 13.sp, fontFamily = poluustavFamily, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            "ПРОВЕРИТЬ СНОВА",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp)).background(skin.gold)
                .clickable(onClick = onRetry).padding(horizontal = 18.dp, vertical = 10.dp),
            color = skin.backdropBottom, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = ustavFamily,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            "СЛУШАТЬ МИКРОФОНОМ ТЕЛЕФОНА",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, skin.gold.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
                .clickable {
                    // The source is stored before the callback so that ApexScreen's retry, which
                    // reopens the input, finds PHONE already saved.
                    ApexSettings.setSource(context, InputSource.PHONE)
                    onUsePhone()
                }
                .padding(horizontal = 16.dp, vertical = 9.dp),
            color = skin.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = ustavFamily,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Телефон слышит воздух вокруг, а не сам прибор: распознавание будет грубее.",
            color = skin.onSurfaceDim.copy(alpha = 0.85f), fontSize = 11.sp, fontFamily = poluustavFamily,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            "ПОКАЗАТЕЛЬНЫЙ ЗАХВАТ",
            modifier = Modifier.clickable(onClick = onDemo).padding(horizontal = 16.dp, vertical = 9.dp),
            color = skin.onSurfaceDim, fontSize = 12.sp, fontFamily = ustavFamily,
        )
    }
}

@Composable
internal fun PermissionPlea(onGrant: () -> Unit) {
    val skin = LocalSkin.current
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.GraphicEq, contentDescription = null, modifier = Modifier.size(44.dp), tint = skin.gold)
        Spacer(Modifier.height(12.dp))
        Text(
            "APEX DSP нужен доступ к звуку: она слушает металлоискатель через карту в Type-C.",
            color = skin.onSurface, fontSize = 14.sp, fontFamily = poluustavFamily, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "РАЗРЕШИТЬ ЗАПИСЬ",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp)).background(skin.gold)
                .clickable(onClick = onGrant).padding(horizontal = 18.dp, vertical = 10.dp),
            color = skin.backdropBottom, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = ustavFamily,
        )
    }
}

@Composable
fun ActionChip(icon: ImageVector, title: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val skin = LocalSkin.current
    val a = if (enabled) 1f else 0.4f
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(skin.panel)
            .border(1.dp, skin.gold.copy(alpha = 0.45f * a), RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(19.dp), tint = skin.gold.copy(alpha = a))
        Spacer(Modifier.height(3.dp))
        Text(
            title,
            color = skin.onSurface.copy(alpha = a),
            fontSize = 11.sp,
            fontFamily = poluustavFamily,
            maxLines = 1,
        )
    }
}
