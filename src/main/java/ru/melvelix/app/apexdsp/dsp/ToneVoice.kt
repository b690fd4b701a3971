package ru.melvelix.app.apexdsp.dsp

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import ru.melvelix.app.apexdsp.ApexConfig

/**
 * Голос прибора: синтетический тон в динамик, громкость которого идёт за уровнем входа
 * ([pushLevel]), высота — за пиком спектра цели, а тембр — за её формой и классом ([setTimbre]).
 * Только со звуковой картой: с микрофона телефона динамик дал бы свист.
 */
class ToneVoice(ctx: Context) {
    @Volatile var running = false
        private set

    @Volatile private var level = 0f
    @Volatile private var volume = 0.7f
    @Volatile private var pitchHz = 600f
    @Volatile private var harmonics = 0f
    @Volatile private var roughness = 0f
    private var thread: Thread? = null

    fun start(srcRate: Int) {
        if (running) return
        val rate = srcRate.takeIf { it > 0 } ?: 48000
        val minBuf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        val track = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(minBuf, rate / 10 * 4))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        }.getOrNull() ?: return
        running = true
        thread = Thread({ play(track, rate) }, "apex-voice").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        thread?.let { it.interrupt(); runCatching { it.join(200) } }
        thread = null
    }

    /** Уровень входа 0..1. */
    fun pushLevel(v: Float) { level = v.coerceIn(0f, 1f) }

    fun setVolume(v: Float) { volume = v.coerceIn(0f, 1f) }

    /**
     * Высота — пик цели, сжатый в слышимые 300..1500 Гц; железо звучит октавой ниже и с
     * нечётными гармониками, рваная форма (индекс ниже 45) — с дрожью, уверенность чистит тон.
     */
    fun setTimbre(peakHz: Float, shapeIndex: Int, ferrous: Boolean, confidence: Float) {
        val base = if (peakHz > 1f) peakHz.coerceIn(300f, 1500f) else 600f
        pitchHz = if (ferrous) base / 2 else base
        harmonics = if (ferrous) 0.6f else 0.15f * (1f - confidence.coerceIn(0f, 1f))
        roughness = if (shapeIndex in 0 until ApexConfig.SHAPE_CHAOS_BELOW) (ApexConfig.SHAPE_CHAOS_BELOW - shapeIndex) / ApexConfig.SHAPE_CHAOS_BELOW.toFloat() else 0f
    }

    private fun play(track: AudioTrack, rate: Int) {
        val block = FloatArray(rate / 100)
        val bytes = ByteBuffer.allocateDirect(block.size * 4).order(ByteOrder.nativeOrder())
        var phase = 0.0
        var wobble = 0.0
        var amp = 0f
        var written = 0L
        val began = System.nanoTime()
        try {
            track.play()
            while (running) {
                val target = level * volume
                for (i in block.indices) {
                    // Smoothed so level steps do not click.
                    amp += (target - amp) * 0.002f
                    wobble += 2 * PI * 9 / rate
                    val f = pitchHz * (1 + 0.04f * roughness * sin(wobble).toFloat())
                    phase += 2 * PI * f / rate
                    if (phase > 2 * PI) phase -= 2 * PI
                    val s = sin(phase) + harmonics * (sin(3 * phase) / 3 + sin(5 * phase) / 5)
                    block[i] = (amp * 0.5 * s).toFloat()
                }
                bytes.clear(); bytes.asFloatBuffer().put(block)
                if (track.write(bytes, bytes.capacity(), AudioTrack.WRITE_BLOCKING) < 0) break
                written += block.size
                // Keeps at most 100 ms queued, so the tone follows the input without lag.
                val ahead = written * 1000 / rate - (System.nanoTime() - began) / 1_000_000
                if (ahead > 100) Thread.sleep(ahead - 100)
            }
        } catch (_: InterruptedException) {
        } finally {
            runCatching { track.stop() }
            track.release()
            if (thread === Thread.currentThread()) running = false
        }
    }
}
