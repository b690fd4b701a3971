/*
 * Opens a float PCM capture stream from a USB audio input, or from the built-in mic when
 * allowPhoneMic is set, and delivers it as a Flow of mono blocks. check() classifies readiness
 * from the permission and the device lists. blocks() turns any result other than NONE into a
 * CaptureException, opens a stream through open(), switches off system effects, then loops: it
 * reads, downmixes, applies gain, measures clipping and emits. The collecting coroutine writes the
 * @Volatile status fields, which other threads can read; release() in finally frees the stream and
 * resets most of them.
 */
package ru.melvelix.app.apexdsp.dsp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import ru.melvelix.app.apexdsp.ApexConfig

/**
 * Захват звука с USB-C карты.
 *
 *  - НЕТ в списке => NO_CARD.
 *  - ЕСТЬ только как вывод => CaptureFault.OUTPUT_ONLY, и пользователю ясным
 *    текстом: умеет только воспроизводить.
 *  - ЕСТЬ как вход => штатное состояние.
 */
class AudioCapture(private val ctx: Context) {

    /**
     * These handles are set during blocks() and kept only so release() can stop and free them.
     */
    private var record: AudioRecord? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null

    /**
     * gain is read once per block, so a change takes effect from the next emitted block.
     */
    @Volatile var gain: Float = 1f
    @Volatile var cardName = ""
        private set
    /** Доля клиппинга за последнее окно в четверть секунды. */
    @Volatile var clipRatio = 0f
        private set
    /**
     * open() sets sampleRate and channels to the format that was accepted. release() does not
     * reset them, so they keep the last opened values.
     */
    @Volatile var sampleRate = ApexConfig.SAMPLE_RATE
        private set
    @Volatile var channels = 1
        private set

    /** Имя источника записи, на котором открылся поток. */
    @Volatile var sourceLabel = "не запущен"
        private set

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * This is a getter, so every access fetches the AudioManager again rather than caching it.
     */
    private val am get() = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Первый USB-вход среди устройств записи. */
    fun card(): android.media.AudioDeviceInfo? =
        am.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { isUsb(it.type) }

    /** Карта видна только как проигрыватель — записи не будет, сколько ни проси. */
    fun outputOnly(): Boolean =
        card() == null &&
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { isUsb(it.type) }

    /** Встроенный микрофон — для режима наблюдения без карты. */
    private fun builtInMic(): android.media.AudioDeviceInfo? =
        am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { it.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC }

    /** Разрешить запись со встроенного микрофона телефона вместо карты. */
    @Volatile var allowPhoneMic = false

    /** Мгновенная проба без открытия потока. */
    fun check(): CaptureFault = when {
        // Order matters: allowPhoneMic returns NONE even with no card and no built-in mic, but
        // only after the permission check passes.
        !hasPermission() -> CaptureFault.NO_PERMISSION
        allowPhoneMic -> CaptureFault.NONE  // осознанный режим «наблюдение с телефона»
        card() != null -> CaptureFault.NONE
        outputOnly() -> CaptureFault.OUTPUT_ONLY
        else -> CaptureFault.NO_CARD
    }

    /**
     * Returns an empty string when the device is null or reports no product name.
     */
    private fun nameOf(dev: android.media.AudioDeviceInfo?): String =
        dev?.productName?.toString() ?: ""

    /**
     * Блоки по 512 отсчётов, f32, в диапазоне ±1.
     * Завершается исключением: NO_PERMISSION / NO_CARD / OUTPUT_ONLY / OPEN_FAILED /
     * ROUTED_ELSEWHERE / STREAM_LOST.
     */
    fun blocks(): Flow<FloatArray> = flow {
        // check() runs when the flow is collected, not when blocks() is called.
        val preCheck = check()
        when (preCheck) {
            CaptureFault.NONE -> Unit
            CaptureFault.NO_PERMISSION ->
                throw CaptureException(preCheck, "Нет разрешения на запись звука")
            CaptureFault.OUTPUT_ONLY ->
                throw CaptureException(preCheck, "Устройство USB умеет только воспроизводить — записывать с него нельзя")
            else -> throw CaptureException(CaptureFault.NO_CARD, "Звуковая карта USB-C не подключена")
        }

        // The priority applies to whichever thread runs this flow body, which is a
        // Dispatchers.Default thread because of flowOn.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        // allowPhoneMic => запись встроенным микрофоном вместо карты.
        val target = if (allowPhoneMic) builtInMic() else card()
        // If open() fails, no stream exists and the throw happens before the try, so release() is
        // not reached.
        val rec = open(target)
            ?: throw CaptureException(CaptureFault.OPEN_FAILED, "Карта не отдала ни одного пригодного формата")
        record = rec
        cardName = if (allowPhoneMic) "микрофон телефона" else nameOf(target)
        // The effects are attached to the stream's session id, so they can only be created after
        // the stream is open.
        disableSystemEffects(rec.audioSessionId)

        // interleaved holds HOP frames of ch samples each. out is one reused mono buffer of HOP
        // samples.
        val ch = channels
        val interleaved = FloatArray(ApexConfig.HOP * ch)
        val out = FloatArray(ApexConfig.HOP)

        // Счётчики клиппинга за окно в четверть секунды.
        var clippedTotal = 0
        var windowTotal = 0L

        try {
            rec.startRecording()
            // Система могла увести запись с карты на другое устройство.
            val routedTo = rec.routedDevice
            // This check is skipped in phone-mic mode, when there is no target, or when no routed
            // device is reported. It throws inside try, so finally still releases the stream.
            if (!allowPhoneMic && target != null
                && routedTo != null && !isUsb(routedTo.type)
            ) {
                throw CaptureException(
                    CaptureFault.ROUTED_ELSEWHERE,
                    "Система увела запись с карты на другое устройство",
                )
            }
            // Показываем имя USB-устройства, на которое фактически ушла запись.
            if (!allowPhoneMic && routedTo != null && isUsb(routedTo.type)) {
                // The name shown becomes that of the routed USB device, which may differ from the
                // first USB input that card() picked.
                cardName = nameOf(routedTo)
            }
            while (true) {
                var got = 0
                // A blocking read may return fewer samples than asked, so the loop keeps reading
                // until the whole block is filled.
                while (got < interleaved.size) {
                    val n = rec.read(interleaved, got, interleaved.size - got, AudioRecord.READ_BLOCKING)
                    // A zero or negative return, which includes AudioRecord error codes, ends the
                    // flow as STREAM_LOST.
                    if (n <= 0) {
                        throw CaptureException(CaptureFault.STREAM_LOST, "Поток звука оборван (код $n) — проверьте разъём")
                    }
                    got += n
                }
                val g = gain
                for (i in 0 until ApexConfig.HOP) {
                    // Stereo is averaged from the first two channels, so 0.8 and 0.4 give 0.6.
                    // Clipping is judged before gain; with gain 2, that 0.6 becomes 1.2 and is
                    // clamped to 1.0.
                    val s = if (ch == 1) interleaved[i]
                    else 0.5f * (interleaved[i * ch] + interleaved[i * ch + 1])
                    if (kotlin.math.abs(s) >= ApexConfig.CLIP_LEVEL) clippedTotal++
                    out[i] = (s * g).coerceIn(-1f, 1f)
                }
                windowTotal += ApexConfig.HOP
                // At 48000 Hz the threshold is 12000 frames. With a 512-frame hop, the ratio
                // updates every 24 blocks (12288 frames), so each window runs slightly past 250
                // ms.
                if (windowTotal >= sampleRate / 4) { // 250 мс
                    clipRatio = clippedTotal.toFloat() / windowTotal.toFloat()
                    clippedTotal = 0
                    windowTotal = 0
                }
                // The copy is needed because out is overwritten on the next iteration while the
                // collector may still hold the previous block.
                emit(out.copyOf())
            }
        } finally {
            // This runs on a stream error, on cancellation, or when the collector stops early.
            release()
        }
    }.flowOn(Dispatchers.Default) // не в main

    /** Перебирает источники (UNPROCESSED, если поддержан), частоты и раскладки каналов;
     *  возвращает первый инициализированный поток. */
    private fun open(target: android.media.AudioDeviceInfo?): AudioRecord? {
        // UNPROCESSED is tried only when the property string is exactly "true".
        val hasUnprocessed = am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
        // Preference order: source first, then RATE_CANDIDATES in list order, then mono before
        // stereo. The first combination that initialises wins.
        val sources = buildList {
            if (hasUnprocessed) add(MediaRecorder.AudioSource.UNPROCESSED to "UNPROCESSED")
            add(MediaRecorder.AudioSource.VOICE_RECOGNITION to "VOICE_RECOGNITION")
            add(MediaRecorder.AudioSource.CAMCORDER to "CAMCORDER")
            add(MediaRecorder.AudioSource.MIC to "MIC")
        }
        val chMasks = listOf(AudioFormat.CHANNEL_IN_MONO to 1, AudioFormat.CHANNEL_IN_STEREO to 2)
        for ((src, label) in sources) {
            for (rate in ApexConfig.RATE_CANDIDATES) {
                for ((mask, chn) in chMasks) {
                    val minBuf = AudioRecord.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_FLOAT)
                    // A result of zero or less means the platform rejects this rate and mask
                    // combination, so it is skipped.
                    if (minBuf <= 0) continue
                    // Builder exceptions are swallowed and the next combination is tried.
                    val rec = runCatching {
                        AudioRecord.Builder()
                            .setAudioSource(src)
                            .setAudioFormat(
                                AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                                    .setSampleRate(rate)
                                    .setChannelMask(mask)
                                    .build(),
                            )
                            .setBufferSizeInBytes(minBuf * 4)
                            .build()
                    }.getOrNull() ?: continue
                    // A record that failed to initialise is released here so its native resources
                    // are not left behind.
                    if (rec.state != AudioRecord.STATE_INITIALIZED) {
                        rec.release()
                        continue
                    }
                    // setPreferredDevice is only a routing preference; blocks() checks the actual
                    // route after start.
                    target?.let { rec.setPreferredDevice(it) }
                    sourceLabel = label
                    // If the stream reports a rate that is not positive, the requested rate is
                    // used instead.
                    sampleRate = rec.sampleRate.takeIf { it > 0 } ?: rate
                    channels = chn
                    return rec
                }
            }
        }
        return null
    }

    /**
     * Each effect is created only in order to be turned off. Each runs in its own runCatching, so
     * one failure does not stop the others.
     */
    private fun disableSystemEffects(sessionId: Int) {
        // Выключаем системные эффекты на сессии записи.
        runCatching { if (AcousticEchoCanceler.isAvailable()) aec = AcousticEchoCanceler.create(sessionId)?.also { it.enabled = false } }
        runCatching { if (NoiseSuppressor.isAvailable()) ns = NoiseSuppressor.create(sessionId)?.also { it.enabled = false } }
        runCatching { if (AutomaticGainControl.isAvailable()) agc = AutomaticGainControl.create(sessionId)?.also { it.enabled = false } }
    }

    /**
     * Every step is wrapped separately, so a failing stop() still lets release() and the effect
     * releases run.
     */
    private fun release() {
        runCatching { record?.stop() }
        runCatching { record?.release() }
        runCatching { aec?.release() }
        runCatching { ns?.release() }
        runCatching { agc?.release() }
        record = null; aec = null; ns = null; agc = null
        // The display fields are reset here, but sampleRate and channels are not.
        cardName = ""; clipRatio = 0f; sourceLabel = "не запущен"
    }

    /**
     * Any of these three USB device types counts as the card.
     */
    private fun isUsb(type: Int) =
        type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            type == AudioDeviceInfo.TYPE_USB_ACCESSORY
}
