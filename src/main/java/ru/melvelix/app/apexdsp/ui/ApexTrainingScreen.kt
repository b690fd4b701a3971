/*
 * Shows a screen where the user records a short microphone capture of a target and saves it as a
 * signature, plus a level meter that other screens can reuse. ApexTrainingScreen keeps the form
 * fields and the capture state in local Compose state. record() runs a countdown and then
 * ApexEngine.captureTemplate in a coroutine. save() combines the capture and the form into
 * SignatureMeta, passes them to ApexEngine.buildSignature and adds the result to SignatureStore.
 * The engine is held only while microphone permission is granted, and saving needs a capture that
 * Signal.captureVerdict marks usable and a non-blank name.
 */
package ru.melvelix.app.apexdsp.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.melvelix.app.apexdsp.ApexConfig
import ru.melvelix.app.apexdsp.ApexEngine
import ru.melvelix.app.apexdsp.SignatureMeta
import ru.melvelix.app.apexdsp.SignatureStore
import ru.melvelix.app.apexdsp.TargetClass
import ru.melvelix.app.apexdsp.Visual
import ru.melvelix.app.apexdsp.dsp.AudioCapture
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.localSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.data.Session

/**
 * Запись и сохранение пользовательских эталонов.
 */
@Composable
fun ApexTrainingScreen(onBack: () -> Unit) {
    Skinned(apexSkin) {
        val k = localSkin.current
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // The capture helper and the prefs object are created once per composition and kept across
        // recompositions, so the remembered lastMd, lastCoil and lastSoil are read only on first
        // entry.
        val mic = remember { AudioCapture(ctx) }
        val prefs = remember { ApexPrefs(ctx) }

        // The permission is read once with remember, not rememberSaveable, and afterwards changes
        // only through the launcher callback, which sets it from the granted flag.
        val hasPerm = remember { mutableStateOf(mic.hasPermission()) }
        val permLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { hasPerm.value = it }

        var name by rememberText("")
        var cls by rememberSaveable { mutableStateOf("COIN") }
        // The class is derived from the saved string on every recomposition, so tc.name always
        // follows the current picker choice.
        val tc = TargetClass.of(cls)
        // The initial values only seed the saveable state the first time; later prefs changes do
        // not overwrite what the user typed.
        var md by rememberText(prefs.lastMd)
        var coil by rememberText(prefs.lastCoil)
        var depth by rememberText("")
        var soil by rememberText(prefs.lastSoil)
        var note by rememberText("")
        var countdown by remember { mutableIntStateOf(0) }
        var progress by remember { mutableFloatStateOf(0f) }
        var busy by remember { mutableStateOf(false) }
        var result by remember { mutableStateOf<ApexEngine.Capture?>(null) }
        var msg by remember { mutableStateOf<String?>(null) }
        val status by ApexEngine.status.collectAsState()

        // Движок нужен, пока есть разрешение на микрофон
        DisposableEffect(hasPerm.value) {
            // The flag is captured at effect start so that onDispose releases only if this run
            // actually acquired. When permission flips from false to true, the old effect disposes
            // without releasing and the new one acquires.
            val held = hasPerm.value
            if (held) ApexEngine.acquire(ctx)
            onDispose { if (held) ApexEngine.release() }
        }

        // Without permission, this requests it and records nothing; the user must press again once
        // it is granted.
        fun record() {
            if (!hasPerm.value) {
                permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                return
            }
            // This guard stops a second tap from starting a parallel capture while the countdown
            // or recording is still running.
            if (busy) return
            scope.launch {
                // busy is already true during the countdown, so the record button, soil chips and
                // level meter treat the countdown as part of the capture.
                busy = true
                msg = null
                result = null
                try {
                    // Обратный отсчёт перед записью
                    for (t in 3 downTo 1) {
                        countdown = t
                        delay(700)
                    }
                    countdown = 0
                    // The callback writes each progress value into state, which the
                    // LinearProgressIndicator below reads.
                    result = ApexEngine.captureTemplate(2_500) { progress = it }
                } catch (e: Exception) {
                    // Any exception shows its own message, or the fixed fallback text when the
                    // message is null; result stays null.
                    msg = e.message ?: "Не вышло записать эталон"
                } finally {
                    busy = false
                    progress = 0f
                    countdown = 0
                }
            }
        }

        fun save() {
            // With no capture, this does nothing. A whitespace-only name such as "   " counts as
            // blank and only sets the message.
            val cap = result ?: return
            if (name.isBlank()) {
                msg = "Назовите цель — без имени сигнатуру не найти"
                return
            }
            scope.launch {
                // The arguments are positional, so their order must match the SignatureMeta
                // constructor. Text fields are trimmed, and a depth that is empty or has no digits
                // becomes 0.
                val meta = SignatureMeta(
                    "",
                    name.trim(),
                    tc.name,
                    md.trim(),
                    coil.trim(),
                    depth.filter { it.isDigit() }.toIntOrNull() ?: 0,
                    soil.trim(),
                    note.trim(),
                    Session.get(ctx).nickname.orEmpty(),
                    "Мои записи",
                )
                val sig = ApexEngine.buildSignature(cap, meta)
                SignatureStore.add(ctx, sig)
                // The untrimmed md, coil and soil text is stored, so the next visit pre-fills
                // these fields.
                prefs.remember(md, coil, soil)
                msg = "Сигнатура сохранена"
                // Only the capture, name and note are cleared; the class, depth, device and soil
                // fields stay for the next recording.
                result = null
                name = ""
                note = ""
            }
        }

        ScreenBackdrop {
            ApexScaffold(title = "Обучение сигнатур", onBack = onBack) {
                Text(
                    "Учимся на том, как звучит именно ваша находка, в вашей почве и на вашей " +
                        "катушке. По нашим данным это самый действенный способ стать точнее. Звука " +
                        "вне охотничьего режима не пишем.",
                    color = k.onSurfaceDim, fontSize = 13.sp, fontFamily = poluustavFamily
                )

                // The meter is active only while busy, so it shows 0% outside the countdown and
                // capture.
                LevelMeter(ApexEngine.visual, busy)

                if (!hasPerm.value) {
                    Text(
                        "Без микрофона шаг 1 не выполнить: эталоны мы берем только из вашей записи.",
                        color = k.onSurfaceDim, fontSize = 13.sp, fontFamily = poluustavFamily
                    )
                    Button(onClick = { permLauncher.launch(Manifest.permission.RECORD_AUDIO) }) {
                        Text("Разрешить микрофон")
                    }
                }

                SoilChips(
                    k = k, soil = soil, onSoil = { soil = it },
                    enabled = hasPerm.value && !busy
                )

                // Changing the class drops the current capture, so a capture is never saved under
                // a class other than the one chosen when it was recorded.
                ClassPicker(k, cls) { cls = it; result = null }

                // Editing the name keeps the current capture, so the name can be entered before or
                // after recording.
                Field("Понятное имя цели", name, KeyboardType.Text) { name = it }
                Field("Модель металлоискателя", md, KeyboardType.Text) { md = it }
                Field("Катушка", coil, KeyboardType.Text) { coil = it }
                // The input is reduced to at most three digits, for example "12a" becomes "12" and
                // "12345" becomes "123".
                Field("Глубина по шуруфу", depth, KeyboardType.Number) {
                    depth = it.filter(Char::isDigit).take(3)
                }
                Field("Комментарий", note, KeyboardType.Text) { note = it }

                // The percentages come from the Signal thresholds multiplied by 100 and truncated
                // by toInt.
                Text(
                    "Уровень мы показываем, чтобы вы видели, как стоите у порога: ниже ${(Signal.LEVEL_WEAK * 100).toInt()}% " +
                        "записанный эталон окажется бесполезным. Дальше, до отступа: ${(Signal.LEVEL_STAY * 100).toInt()}%, " +
                        "и только потом начнется удержание.",
                    color = k.onSurfaceDim, fontSize = 11.sp, fontFamily = poluustavFamily
                )
                Button(
                    onClick = { record() },
                    enabled = hasPerm.value && !busy,
                    colors = ButtonDefaults.buttonColors(containerColor = k.gold),
                    shape = RoundedCornerShape(6.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Order matters: busy is also true during the countdown, so the countdown
                    // branch must come first to show the seconds left.
                    val text = when {
                        countdown > 0 -> "Держите цель: запись начнется через $countdown …"
                        busy -> "Слушаю цель"
                        result != null -> "Записать заново"
                        else -> "Начать запись (2,5 c)"
                    }
                    Text(text, fontFamily = poluustavFamily)
                }
                if (countdown > 0) {
                    Text(
                        "Поднесите цель к центру и держите неподвижно",
                        color = k.gold, fontSize = 12.sp, fontFamily = poluustavFamily
                    )
                }
                if (busy) {
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                }
                if (!busy && result == null) {
                    Text(
                        "Держите катушку над целью неподвижно. Это похоже на обычную работу ещe с " +
                            "меньшим размахом и всe равно дает видимые номера..",
                        color = k.onSurfaceDim, fontSize = 11.sp, fontFamily = poluustavFamily
                    )
                }

                // A verdict is computed from the level and the clip fraction on each recomposition
                // while a capture exists.
                result?.let { cap ->
                    val quality = Signal.captureVerdict(cap.features.level, cap.features.clipFrac)
                    Text(
                        "Получено: пиков ${cap.featuresList.size}, " +
                            "уровень ${(cap.features.level * 100).toInt()}%, " +
                            "клиппинг ${"%.1f".format(cap.features.clipFrac * 100)}%.",
                        color = k.onSurfaceDim, fontSize = 12.sp, fontFamily = poluustavFamily
                    )
                    Text(
                        "Качество: ${quality.quality.label}. ${quality.reason}",
                        color = if (quality.usable) k.onSurfaceDim else alarm,
                        fontSize = 11.sp, fontFamily = poluustavFamily
                    )
                    // The button is enabled only for a usable verdict, and save() still checks the
                    // name separately.
                    Button(
                        onClick = { save() },
                        enabled = quality.usable,
                        colors = ButtonDefaults.buttonColors(containerColor = lock),
                        shape = RoundedCornerShape(6.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Сохранить сигнатуру", fontFamily = poluustavFamily) }
                }

                msg?.let {
                    Text(
                        it,
                        color = if (it == "Сигнатура сохранена") lock else alarm,
                        fontSize = 13.sp, fontFamily = poluustavFamily
                    )
                }
            }
        }
    }
}

@Composable
private fun Field(
    label: String,
    value: String,
    type: KeyboardType,
    onChange: (String) -> Unit
) {
    val k = localSkin.current
    // The keyboard type only picks the keyboard shown to the user; any filtering of the input is
    // left to the caller's onChange.
    OutlinedTextField(
        value = value, onValueChange = onChange,
        label = { Text(label, color = k.onSurfaceDim) },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = type),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = k.onSurface, unfocusedTextColor = k.onSurface,
            focusedBorderColor = k.gold, unfocusedBorderColor = k.goldShadow,
            cursorColor = k.gold
        )
    )
}

@Composable
private fun rememberText(value: String): MutableState<String> = rememberSaveable { mutableStateOf(value) }

@Composable
internal fun LevelMeter(status: Visual, active: Boolean) {
    val k = localSkin.current
    val frame = rememberFrameClock()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("вход", color = k.onSurfaceDim, fontSize = 11.sp, fontFamily = poluustavFamily)
        Spacer(Modifier.width(8.dp))
        // Чтение часов кадров перерисовывает индикатор каждый кадр
        frame.longValue
        // Inactive meters show 0 whatever the engine reports. An active level is clamped, so 1.3
        // fills the bar to full width and 0.42 fills 42% with the label "42%".
        val lvl = if (active) status.level.coerceIn(0f, 1f) else 0f
        // The comparison is strict, so a clip value exactly at CLIP_RATIO_WARN still shows the
        // level rather than the overload warning.
        val clip = active && status.clip > ApexConfig.CLIP_RATIO_WARN
        Box(
            Modifier
                .weight(1f)
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(k.panelBorder)
        ) {
            Box(
                Modifier
                    .fillMaxWidth(lvl)
                    .height(8.dp)
                    .background(if (clip) alarm else lock)
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            if (clip) "ПЕРЕГРУЗ" else "${(lvl * 100).toInt()}%",
            color = if (clip) alarm else k.onSurfaceDim,
            fontSize = 11.sp, fontFamily = poluustavFamily
        )
    }
    // This repeats the overload condition, so the hint under the row appears exactly when the
    // label reads ПЕРЕГРУЗ.
    if (active && status.clip > ApexConfig.CLIP_RATIO_WARN) {
        Text(
            "Эталон с обрезанными вершинками никуда не годится: убавьте громкость МД.",
            color = alarm, fontSize = 11.sp, fontFamily = poluustavFamily
        )
    }
}
