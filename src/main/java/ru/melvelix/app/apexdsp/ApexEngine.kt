package ru.melvelix.app.apexdsp

import android.content.Context
import ru.melvelix.app.apexdsp.dsp.AudioCapture
import ru.melvelix.app.apexdsp.dsp.CaptureException
import ru.melvelix.app.apexdsp.dsp.CaptureFault
import ru.melvelix.app.apexdsp.dsp.Dtw
import ru.melvelix.app.apexdsp.dsp.FilterChain
import ru.melvelix.app.apexdsp.dsp.Mfcc
import ru.melvelix.app.apexdsp.dsp.ResponseCollector
import ru.melvelix.app.apexdsp.dsp.ShapeResult
import ru.melvelix.app.apexdsp.dsp.SignalClassifier
import ru.melvelix.app.apexdsp.dsp.ToneVoice
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Ядро приложения — singleton: захват звука, спектр, MFCC и DTW-сверка
 * с подписями активного набора.
 */
object ApexEngine {

    private val DIM = ApexConfig.MFCC_COEFFS

    enum class Mode { IDLE, HUNT, TRAINING }

    data class Status(
        val running: Boolean = false,
        val mode: Mode = Mode.IDLE,
        val source: String = "",
        val cardName: String = "",
        val sampleRate: Int = ApexConfig.SAMPLE_RATE,
        val channels: Int = 1,
        val clipping: Boolean = false,
        val silent: Boolean = false,
        val shapeIndex: Int = -1,
        val shapeTitle: String = "",
        val templates: Int = 0,
        val fault: CaptureFault = CaptureFault.NONE,
        /** Человеческая расшифровка причины простоя. */
        val error: String? = null,
        /** Движок считает на самом телефоне; имя, подробности и версия — для внешнего. */
        val onDevice: Boolean = true,
        val engineName: String = "",
        val detail: String = "",
        val version: String = "",
    )

    data class Hit(
        val meta: SignatureMeta,
        /** 0..1, пересчитан из расстояния. */
        val confidence: Float,
        val distance: Float,
        val at: Long,
        /** Вторая догадка. */
        val alt: SignatureMeta? = null,
        val altConfidence: Float = 0f,
    ) {
        /** Вторая догадка стоит показа: без неё промолчать честнее. */
        val hasAlt: Boolean get() = alt != null && altConfidence >= ApexConfig.ALT_SHOW_ABOVE

        /** Предупреждение: цель не чёрная, а вторая догадка — чёрная или почти так же уверена. */
        val altWarns: Boolean get() =
            hasAlt && !meta.cls.ferrous && (alt!!.cls.ferrous || altConfidence > confidence * 0.8f)
    }

    @Volatile private var appCtx: Context? = null
    private val _status = MutableStateFlow(Status())
    val status = _status.asStateFlow()
    /** Причина простоя из [status], null — вход работает. */
    val error: String? get() = _status.value.error
    private val _hit = MutableStateFlow<Hit?>(null)
    val hit = _hit.asStateFlow()
    val visual = Visual()

    /**
     * SupervisorJob keeps one failed pump from cancelling the scope, so later starts can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var job: Job? = null
    /** The most recently launched pump; a new pump waits for it to finish before it starts. */
    @Volatile private var last: Job? = null
    @Volatile private var paused = false

    // --- состояние пайплайна ---
    private var rate = ApexConfig.SAMPLE_RATE
    private var mfcc = newMfcc(rate)
    private var chain = newChain(rate)
    private var classifier = SignalClassifier(rate)
    private var collector = ResponseCollector(rate)
    /**
     * One second of samples at the current rate; retune reallocates it.
     */
    private var raw = FloatArray(rate) // ~1 с сырого сигнала для записи
    private var rawWrite = 0; private var rawFilled = 0

    private fun newMfcc(r: Int): Mfcc {
        return Mfcc(r, ApexConfig.FRAME, ApexConfig.MEL_BANDS, ApexConfig.MFCC_COEFFS, ApexConfig.MEL_MIN_HZ, topHz(r))
    }
    /**
     * The top stays under 0.45 × rate, below Nyquist: 7000 Hz at 48000 Hz, 3600 Hz at 8000 Hz.
     */
    private fun newChain(r: Int) = FilterChain(
        r, ApexConfig.HPF_HZ, kotlin.math.min(ApexConfig.LPF_HZ, r * 0.45f), ApexConfig.HPF_Q,
    )

    /** Перестроить всё, что зависит от частоты дискретизации. */
    private fun retune(newRate: Int) {
        rate = newRate
        mfcc = newMfcc(newRate)
        chain = newChain(newRate)
        classifier = SignalClassifier(newRate)
        collector = ResponseCollector(newRate)
        raw = FloatArray(newRate)
        rawWrite = 0; rawFilled = 0
        binEdges = edgesFor(newRate)
        ringWrite = 0; ringFilled = 0
        visual.reset()
    }

    private var frameNo = 0L
    private var lastHitAt = 0L
    private var lastSoundAt = 0L
    private var peakSmooth = 0f
    private var noiseFloor = 0.02f

    @Volatile private var lastShape: ShapeResult? = null
    /** When the last response shape was classified, ms; a new value means a new shape. */
    @Volatile var lastShapeAt = 0L
        private set

    /** Кольцо MFCC-векторов для матчера. */
    private val ring = FloatArray(DIM * ApexConfig.RING_FRAMES)
    private var ringWrite = 0
    private var ringFilled = 0

    private val window = FloatArray(ApexConfig.FRAME)
    private val feat = FloatArray(DIM)
    /**
     * Sized for the whole ring, 256 frames of DIM coefficients, the most copyTail can return.
     */
    private val scratch = FloatArray(DIM * ApexConfig.RING_FRAMES)

    /** Границы полос сонограммы — логарифмически от 60 Гц до верхней частоты. */
    private var binEdges = edgesFor(rate)
    /**
     * Same cap for the spectrum: 6000 Hz at 48000 Hz, 3600 Hz at 8000 Hz.
     */
    private fun topHz(r: Int) = kotlin.math.min(ApexConfig.MEL_MAX_HZ, r * 0.45f)
    private fun edgesFor(r: Int): IntArray {
        // lo stays at 1 or more so the ratio hi / lo below never divides by zero.
        val lo = (60f * 1024 / r).toInt().coerceAtLeast(1)
        // Bin 512 is the Nyquist bin of a 1024-point FFT, and hi stays at least one bin above lo.
        // At 48000 Hz lo = 1 and hi = 128.
        val hi = (topHz(r) * 1024 / r).toInt().let { it.coerceIn(lo + 1, 512) }
        return IntArray(ApexConfig.SPECTRUM_BINS + 1) { i ->
            (lo * (hi.toFloat() / lo).pow(i.toFloat() / ApexConfig.SPECTRUM_BINS)).toInt().coerceIn(lo, hi)
        }
    }
    private val row = FloatArray(ApexConfig.SPECTRUM_BINS)
    private val picker = BestTwo()

    class Capture(
        val mfcc: FloatArray, val frames: Int, val coeffs: Int,
        val peakHz: Float, val level: Float, val durationMs: Int,
        val sampleRate: Int,
        val shapeIndex: Int, val envelope: List<Float>,
        /** The take as a whole, and each swell of the response in it (one per pass of the coil). */
        val features: Features = Features(level, 0f),
        val featuresList: List<Features> = emptyList(),
    )

    /** [level] on the level meter's scale (frame RMS × 6, as [Visual.level]), [clipFrac] the clipped share. */
    class Features(val level: Float, val clipFrac: Float)

    private class Trainer(val dim: Int) {
        val frames = ArrayList<FloatArray>(256)
        val levels = ArrayList<Float>(256)
        val clips = ArrayList<Float>(256)
        var peakSum = 0f; var peakN = 0
        fun add(f: FloatArray, rms: Float, peak: Float) {
            // feat is reused every frame, so the trainer keeps its own copy.
            frames.add(f.copyOf()); levels.add(rms); clips.add(visual.clip)
            // Only frames above 0.005 count toward the mean peak frequency, so quiet frames don't
            // pull it toward noise.
            if (rms > 0.005f) { peakSum += peak; peakN++ }
        }
    }

    @Volatile private var trainer: Trainer? = null
    /**
     * Capture runs while this is above zero and not paused.
     */
    @Volatile private var users = 0

    // --- жизненный цикл ---

    fun acquire(ctx: Context) { appCtx = ctx.applicationContext; users++; sync() }
    /**
     * The counter never goes negative, so an unmatched release cannot block later starts.
     */
    fun release() { if (users > 0) users--; sync() }
    fun setPaused(on: Boolean) { paused = on; sync() }
    fun isPaused() = paused

    /** Заново пробуем подключить вход. */
    fun retry(ctx: Context) { appCtx = ctx.applicationContext; paused = false; stopInternal(); sync() }

    /**
     * Starts only when no job is active and stops only an active one, so repeated calls change
     * nothing.
     */
    private fun sync() {
        val want = users > 0 && !paused
        if (want && job?.isActive != true) startInternal()
        if (!want && job?.isActive == true) stopInternal()
    }

    private fun startInternal() {
        val ctx = appCtx ?: return
        SignatureStore.ensureLoaded(ctx)
        ApexSettings.load(ctx) // phoneMicAllowed читается в pump
        val prev = last
        job = scope.launch {
            prev?.join()
            visual.reset()
            // Clearing the ring keeps frames from a previous session out of the first matches.
            chain.reset(); ringWrite = 0; ringFilled = 0
            frameNo = 0; lastHitAt = 0; lastSoundAt = System.currentTimeMillis(); peakSmooth = 0f
            _hit.value = null
            pump(ctx)
        }.also { last = it }
    }

    private fun stopInternal() {
        job?.cancel(); job = null
        // Cancels without waiting; stopAndJoin waits for pump to finish.
        _status.value = Status(running = false, mode = Mode.IDLE)
        _hit.value = null
        visual.reset()
    }

    private suspend fun pump(ctx: Context) {
        val audio = AudioCapture(ctx)
        val tone = ToneVoice(ctx)
        audio.allowPhoneMic = ApexSettings.phoneMicAllowed

        // Сначала поймём, в чём дело.
        val fault = audio.check()
        if (fault != CaptureFault.NONE) {
            // The job ends here; since it is no longer active, the next sync or retry starts a new
            // attempt.
            _status.value = Status(running = false, fault = fault, error = faultText(fault))
            return
        }
        _status.value = Status(running = true, mode = Mode.HUNT, templates = SignatureStore.active.size)
        audio.gain = ApexSettings.gain

        try { audio.blocks().collect { block ->
            // Частота захвата могла смениться — перестраиваем всё, что от неё зависит.
            if (audio.sampleRate != rate) retune(audio.sampleRate)
            // Уровень для голоса берём до фильтра.
            if (tone.running) tone.pushLevel(blockLevel(block))
            // Filtering is in place, so the FFT window, raw buffer and collector all see the
            // filtered signal.
            chain.processInPlace(block)
            // сдвинуть окно FFT и добавить блок в конец
            System.arraycopy(window, 512, window, 0, 512)
            // The window keeps the last 1024 filtered samples with a 512-sample hop, so each block
            // must hold at least 512 samples; only its first 512 are used.
            System.arraycopy(block, 0, window, 512, 512)
            pushRaw(block)

            val ready = collector.offer(block)
            if (ready) {
                val sr = classifier.analyze(collector.buffer, 0, collector.length)
                lastShape = sr; lastShapeAt = System.currentTimeMillis()
                visual.shapeIndex = sr.shapeIndex; visual.shapeTitle = sr.title
                visual.shapeChaotic = sr.isChaotic
            }
            visual.clip = audio.clipRatio
            onFrame()

            // Раз в 64 кадра: усиление, голос и статус.
            if (frameNo % 64L == 0L) {
                audio.gain = ApexSettings.gain // живой рычаг в настройках
                syncVoice(tone, audio.sampleRate)
                _status.update { it.copy(
                    source = audio.sourceLabel,
                    cardName = audio.cardName,
                    sampleRate = audio.sampleRate,
                    channels = audio.channels,
                    clipping = audio.clipRatio > ApexConfig.CLIP_RATIO_WARN,
                    silent = lastSoundAt > 0 && System.currentTimeMillis() - lastSoundAt > ApexConfig.SILENCE_WARN_MS,
                    shapeIndex = visual.shapeIndex,
                    shapeTitle = visual.shapeTitle,
                    templates = SignatureStore.active.size,
                ) }
            }
        } } catch (e: CancellationException) {
            // Отмена — не ошибка захвата: пробрасываем дальше.
            tone.stop(); throw e
        } catch (e: CaptureException) {
            // Сбой захвата — показываем его причину.
            _status.value = Status(running = false, fault = e.fault, error = e.message)
        } catch (e: Exception) {
            // Прочий сбой — общий текст, если нет сообщения.
            _status.value = Status(
                running = false, fault = CaptureFault.OPEN_FAILED,
                error = e.message ?: "Звуковой вход недоступен",
            )
        } finally { tone.stop() }
    }

    private fun blockLevel(block: FloatArray): Float {
        var peak = 0f
        for (s in block) { val a = abs(s); if (a > peak) peak = a }
        // Peaks of 0.25 and above saturate at 1.
        return (peak * 4f).coerceIn(0f, 1f)
    }

    /** Согнать живой голос с тумблером и текущей целью. */
    private fun syncVoice(tone: ToneVoice, srcRate: Int) {
        val want = ApexSettings.voiceOn
        if (want && !tone.running) tone.start(srcRate)
        if (!want && tone.running) tone.stop()
        if (tone.running) {
            tone.setVolume(ApexSettings.voiceVolume)
            tone.setTimbre(
                visual.peakHz, visual.shapeIndex,
                visual.targetClass?.ferrous == true, visual.confidence,
            )
        }
    }

    /** Расшифровка причины простоя для экрана. */
    fun faultText(f: CaptureFault): String = when (f) {
        CaptureFault.NONE -> ""
        CaptureFault.NO_PERMISSION -> "Нет разрешения на запись звука"
        CaptureFault.NO_CARD -> "Звуковая карта USB-C не подключена"
        CaptureFault.OUTPUT_ONLY -> "Это устройство умеет только воспроизводить — записывать с него нельзя"
        CaptureFault.ROUTED_ELSEWHERE -> "Система увела запись с карты на другое устройство"
        CaptureFault.OPEN_FAILED -> "Карта не отдала ни одного пригодного формата"
        CaptureFault.STREAM_LOST -> "Поток звука оборван — проверьте разъём"
    }

    /** На каждый готовый кадр FFT: сонограмма, огибающая, шум, пиковая частота.
     *  Спектр берётся из Mfcc. */
    private fun onFrame() {
        val energy = mfcc.process(window, 0, feat)
        frameNo++

        // Уровень для огибающей
        val ampGain = (energy * 6f).coerceIn(0f, 1f)
        visual.level = visual.level * 0.7f + ampGain * 0.3f
        visual.pushLevel(visual.level)

        // Пол шума: ниже пола — подстраивается быстро, выше — медленно.
        noiseFloor = if (ampGain < noiseFloor) noiseFloor * 0.98f + ampGain * 0.02f
                     else noiseFloor * 0.999f + ampGain * 0.001f
        visual.noise = noiseFloor

        // пиковая частота (сглаженная)
        val pkNow = mfcc.peakHz()
        // The first frame seeds the average directly, so the readout does not ramp up from 0 Hz.
        peakSmooth = if (peakSmooth == 0f) pkNow else peakSmooth * 0.8f + pkNow * 0.2f
        visual.peakHz = peakSmooth
        if (ampGain > 0.02f) lastSoundAt = System.currentTimeMillis()

        // 1) MFCC в кольцо
        pushRing(feat)
        // 2) амплитудная огибающая осциллограммы из окна
        fillWave()
        // 3) строка сонограммы из спектра mfcc.power
        fillSpectrum()

        // 4) тренировка накапливает
        trainer?.add(feat, energy, pkNow)

        // 5) матч (каждый 4-й кадр, не во время тренировки)
        if (frameNo % ApexConfig.MATCH_EVERY == 0L && trainer == null) match()

        visual.pushRow(row, visual.confidence)
        visual.frame = frameNo
    }

    private fun pushRaw(block: FloatArray) {
        for (s in block) {
            raw[rawWrite] = s
            rawWrite = (rawWrite + 1) % raw.size
            if (rawFilled < raw.size) rawFilled++
        }
    }

    /** Скопировать последние [n] семплов сырого сигнала (для записи подписи). */
    private fun copyRawTail(n: Int, dst: FloatArray): Int {
        val take = minOf(n, rawFilled, dst.size)
        var src = (rawWrite - take)
        src = ((src % raw.size) + raw.size) % raw.size
        for (i in 0 until take) { dst[i] = raw[src]; src = (src + 1) % raw.size }
        return take
    }

    private fun pushRing(f: FloatArray) {
        System.arraycopy(f, 0, ring, ringWrite * DIM, DIM)
        ringWrite = (ringWrite + 1) % ApexConfig.RING_FRAMES
        if (ringFilled < ApexConfig.RING_FRAMES) ringFilled++
    }

    /** Скопировать хвост кольца [count] кадров → dst, вернёт реально
     *  взятое. */
    private fun copyTail(count: Int, dst: FloatArray): Int {
        val n = minOf(count, ringFilled)
        var idx = ((ringWrite - n) % ApexConfig.RING_FRAMES + ApexConfig.RING_FRAMES) % ApexConfig.RING_FRAMES
        for (i in 0 until n) {
            System.arraycopy(ring, idx * DIM, dst, i * DIM, DIM)
            idx = (idx + 1) % ApexConfig.RING_FRAMES
        }
        return n
    }

    /** Амплитудная огибающая 1024 семплов → линия осциллограммы (с пиком). */
    private fun fillWave() {
        val w = visual.wave
        // Assumes the wave length divides 1024; each point keeps the signed sample of largest
        // magnitude in its slice.
        val step = ApexConfig.FRAME / w.size
        for (i in w.indices) {
            var peak = 0f
            val base = i * step
            for (j in 0 until step) {
                val s = window[base + j]
                if (abs(s) > abs(peak)) peak = s
            }
            w[i] = (peak * 4f).coerceIn(-1f, 1f)
        }
    }

    /** Логарифмические полосы FFT → строка спектра в дБ. */
    private fun fillSpectrum() {
        val pw = mfcc.power
        for (i in 0 until ApexConfig.SPECTRUM_BINS) {
            var e = 0f
            val a = binEdges[i]
            // Geometric edges at the low end round to the same bin, so each band spans at least
            // one bin and the division below never sees zero.
            val b = maxOf(binEdges[i + 1], a + 1)
            for (k in a until minOf(b, pw.size)) e += pw[k]
            e /= (b - a)
            val db = kotlin.math.log10(e + 1e-10f)
            // Maps −80..−10 dB onto 0..1: power 1e-4 gives −40 dB and (−40 + 80) / 70 ≈ 0.57.
            val v = ((db * 10f + 80f) / 70f).coerceIn(0f, 1f)
            row[i] = v
            visual.spectrum[i] = visual.spectrum[i] * 0.5f + v * 0.5f
        }
    }

    /**
     * DTW-сверка хвоста кольца с каждой активной подписью:
     * лучшая и вторая догадки.
     */
    private fun match() {
        val active = SignatureStore.active
        val now = System.currentTimeMillis()
        // retune and start empty the ring, so matching resumes only after 8 new frames.
        if (active.isEmpty() || ringFilled < 8) { decay(now); return }

        picker.reset()
        for (sig in active) {
            val tf = sig.frames
            if (tf < 4 || sig.coeffs != DIM) continue
            // Пик слишком далёк от пика подписи — другой тембр, сверять нечего.
            if (sig.meta.peakHz > 1f && peakSmooth > 1f &&
                maxOf(peakSmooth, sig.meta.peakHz) / minOf(peakSmooth, sig.meta.peakHz) > 2.2f) continue
            // The ring holds at most 256 frames, so a longer signature is compared against a
            // shorter tail.
            val n = copyTail(tf, scratch)
            if (n < 4) continue
            // The live tail gets the same per-coefficient mean removal as recorded frames in
            // captureTemplate, so both sides of the DTW comparison match.
            normalize(scratch, n)
            // Полоса DTW — 15% длины шаблона, не меньше 2.
            val band = maxOf(2, (tf * 0.15f).toInt())
            var d = Dtw.distance(scratch, n, sig.mfcc, tf, DIM, band, ApexConfig.MATCH_MAX)
            // Штраф за расхождение формы отклика.
            val shapeNow = currentShape()
            // Only a finite distance gets the penalty, so Float.MAX_VALUE still marks "no match"
            // where it is checked after the loop.
            if (d < Float.MAX_VALUE && shapeNow >= 0 && sig.meta.shapeIndex >= 0) {
                // Each step of shape index adds 0.0025: indices 10 apart add 0.025 against the
                // 0.55 acceptance limit.
                d += abs(sig.meta.shapeIndex - shapeNow) * ApexConfig.SHAPE_MATCH_WEIGHT / 100f
            }
            picker.offer(sig, d)
        }

        val best = picker.best
        val bd = picker.bestDistance
        val alt = picker.alt
        val ad = picker.altDistance

        // The second guess is taken up to 1.3 but shown only at confidence 0.3 or more, the same
        // threshold as Hit.hasAlt.
        if (best != null && bd < 0.55f) {
            val conf = ApexConfig.confidence(bd)
            // вторая догадка
            val altConf = if (alt != null && ad < ApexConfig.MATCH_MAX) ApexConfig.confidence(ad) else 0f
            lastHitAt = now
            visual.confidence = visual.confidence * 0.6f + conf * 0.4f
            visual.matched = true; visual.label = best.meta.targetName
            visual.depthCm = best.meta.depthCm; visual.targetClass = best.meta.cls
            visual.distance = bd
            visual.altLabel = if (altConf >= ApexConfig.ALT_SHOW_ABOVE) alt?.meta?.targetName ?: "" else ""
            visual.altConfidence = if (altConf >= ApexConfig.ALT_SHOW_ABOVE) altConf else 0f
            visual.altFerrous = alt?.meta?.cls?.ferrous == true
            _hit.value = Hit(best.meta, conf, bd, now, alt?.meta, altConf)
        } else {
            visual.distance = if (bd == Float.MAX_VALUE) 0f else bd
            decay(now)
        }
    }

    /** Индекс последней формы отклика; старше 2,5 с — сбрасывается, -1 = нет формы. */
    private fun currentShape(): Int {
        val s = lastShape ?: return -1
        // Clearing a stale shape stops it from penalizing matches and removes it from the display.
        if (System.currentTimeMillis() - lastShapeAt > ApexConfig.SHAPE_HOLD_MS) { lastShape = null; visual.shapeIndex = -1; visual.shapeTitle = ""; return -1 }
        return s.shapeIndex
    }

    private fun decay(now: Long) {
        visual.confidence *= 0.86f
        // After a hit the match is held for 900 ms; the label goes only when confidence falls
        // under 0.02, which from 1.0 takes about 26 decay calls at 0.86 each.
        if (now - lastHitAt > ApexConfig.MATCH_HOLD_MS) {
            visual.matched = false
            if (visual.confidence < 0.02f) {
                visual.label = ""; visual.targetClass = TargetClass.UNKNOWN
                visual.altLabel = ""; visual.altConfidence = 0f
            }
            _hit.value = null
        }
    }

    /** Вычитание среднего по каждому коэффициенту, кроме нулевого. */
    private fun normalize(buf: FloatArray, frames: Int) {
        for (d in 1 until DIM) {
            var m = 0f
            for (f in 0 until frames) m += buf[f * DIM + d]
            m /= frames
            for (f in 0 until frames) buf[f * DIM + d] -= m
        }
    }

    // --- тренировка ---

    /**
     * Записать образ цели из живого входа за [ms] миллисекунд. Возвращает
     * [Capture] для редактора — движок сам подпись не пишет.
     *
     * @throws IllegalStateException если движок не запущен, запись пустая,
     *         или после обрезки осталось меньше 12 кадров.
     */
    suspend fun captureTemplate(ms: Int = ApexConfig.TRAIN_MS, onProgress: (Float) -> Unit = {}): Capture {
        check(_status.value.running) { "Движок не запущен" }
        // While trainer is set, onFrame feeds it and skips matching.
        val tr = Trainer(DIM); trainer = tr
        _status.update { it.copy(mode = Mode.TRAINING) }
        var waited = 0L
        try {
            while (waited < ms) { delay(50); waited += 50; onProgress(waited.toFloat() / ms) }
        } finally {
            // Also runs on cancellation, so matching and HUNT mode always come back.
            trainer = null
            _status.update { it.copy(mode = Mode.HUNT) }
        }

        // Обрезка: оставляем кадры не тише −18 дБ от пика.
        val lvls = tr.levels
        // This check also keeps max() below from throwing on an empty list.
        if (tr.frames.size < ApexConfig.TRAIN_MIN_FRAMES) {
            error("Слишком короткая запись — проведите катушкой над целью ещё раз")
        }
        val peak = lvls.max()
        // 10^-0.9 is about 0.126 of the peak, −18 dB in amplitude terms; with a peak of 0.5,
        // frames below about 0.063 are trimmed from both ends.
        val hushedAt = peak * 10f.pow(-0.9f)
        var lo = lvls.indexOfFirst { it >= hushedAt }
        var hi = lvls.indexOfLast { it >= hushedAt }
        // With only one frame at or above the threshold the whole recording is kept, so the next
        // check fails only when trimming leaves 2 to 11 frames.
        if (lo < 0 || hi <= lo) { lo = 0; hi = lvls.size - 1 }
        val n = hi - lo + 1
        if (n < ApexConfig.TRAIN_MIN_FRAMES) {
            error("Сигнал слишком тихий — проверьте вход и громкость МД")
        }
        val frames = FloatArray(n * DIM)
        for (i in 0 until n) System.arraycopy(tr.frames[lo + i], 0, frames, i * DIM, DIM)
        normalize(frames, n)

        // Огибающая относительно пика.
        val peakAmp = (lo..hi).fold(0f) { m, i -> maxOf(m, lvls[i]) }.coerceAtLeast(1e-6f)
        val env = (lo..hi).map { (lvls[it] / peakAmp).coerceIn(0f, 1f) }
        val level = (lo..hi).sumOf { lvls[it].toDouble() }.toFloat() / n
        val peakHz = if (tr.peakN > 0) tr.peakSum / tr.peakN else 0f
        // Each frame is one 512-sample hop: 100 frames at 48000 Hz give 100 * 512 * 1000 / 48000 =
        // 1066 ms.
        val durationMs = (n * ApexConfig.HOP * 1000L / rate).toInt()

        // Форма отклика — по сырому хвосту длиной записи (не короче 150 мс);
        // мало данных — -1.
        val tailN = minOf(raw.size, maxOf(durationMs, 150) * rate / 1000)
        val tail = FloatArray(tailN)
        val got = copyRawTail(tail.size, tail)
        // Fewer than rate / 10 samples, 100 ms, gives no shape.
        val shapeIndex = if (got < rate / 10) -1 else classifier.analyze(tail, 0, got).shapeIndex

        // Swells are the runs of frames at or above the trim threshold.
        fun featuresOf(r: IntRange) = Features(
            r.sumOf { (lvls[it] * 6f).coerceIn(0f, 1f).toDouble() }.toFloat() / (r.last - r.first + 1),
            r.sumOf { tr.clips[it].toDouble() }.toFloat() / (r.last - r.first + 1),
        )
        val swells = ArrayList<Features>()
        var start = -1
        for (i in lo..hi + 1) {
            val loud = i <= hi && lvls[i] >= hushedAt
            if (loud && start < 0) start = i
            if (!loud && start >= 0) { swells += featuresOf(start until i); start = -1 }
        }
        return Capture(frames, n, DIM, peakHz, level, durationMs, rate, shapeIndex, env,
            featuresOf(lo..hi), swells)
    }

    /** Собирает [Signature] из записи и формы. */
    fun buildSignature(c: Capture, form: SignatureMeta): Signature {
        // An existing uid and createdAt are kept, so a re-recorded signature keeps its identity.
        val uid = form.uid.ifBlank { UUID.randomUUID().toString() }
        val meta = form.copy(
            uid = uid,
            createdAt = if (form.createdAt > 0) form.createdAt else System.currentTimeMillis(),
            sampleRate = c.sampleRate,
            frames = c.frames,
            coeffs = c.coeffs,
            peakHz = c.peakHz,
            shapeIndex = c.shapeIndex,
            envelope = c.envelope,
            durationMs = c.durationMs,
            level = c.level,
        )
        return Signature(meta, c.mfcc)
    }

    suspend fun stopAndJoin() {
        job?.cancelAndJoin(); job = null
        _status.value = Status()
        _hit.value = null
        visual.reset()
    }

    private fun rmsOf(a: FloatArray): Float {
        var s = 0f; for (x in a) s += x * x
        return kotlin.math.sqrt(s / a.size)
    }
}
