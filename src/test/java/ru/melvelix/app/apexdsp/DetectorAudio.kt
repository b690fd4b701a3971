package ru.melvelix.app.apexdsp

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import androidx.test.core.app.ApplicationProvider
import java.util.Random
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The metal detector at the sound card's input, for Robolectric's AudioRecord: the samples queued
 * by [play] come out in real time, as a card's blocking read gives them, and a faint hiss between.
 */
class DetectorAudio(private val rate: Int = 48000) : ShadowAudioRecord.AudioRecordSource {
    private val queue = ConcurrentLinkedQueue<FloatArray>()
    private var cur: FloatArray? = null
    private var pos = 0
    private var given = 0L
    private var began = -1L
    private val random = Random(7)

    /** The cable pulled: reads fail as a lost stream's do. */
    @Volatile var lost = false

    override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        if (lost) return AudioRecord.ERROR_DEAD_OBJECT
        for (i in offset until offset + size) {
            val c = cur ?: queue.poll()?.also { cur = it; pos = 0 }
            data[i] = if (c == null) hiss(0.001f) else c[pos++]
            if (c != null && pos >= c.size) cur = null
        }
        given += size
        val now = System.nanoTime() / 1_000_000
        // A reader that fell behind (a new stream after a pause) starts the clock again.
        if (began < 0 || given * 1000 / rate < now - began - 200) began = now - given * 1000 / rate
        val ahead = given * 1000 / rate - (now - began)
        if (ahead > 0) Thread.sleep(ahead)
        return size
    }

    fun play(samples: FloatArray) { queue.add(samples) }

    /** True once every queued sample has been read. */
    val idle: Boolean get() = queue.isEmpty() && cur == null

    fun hiss(level: Float) = (random.nextGaussian() * level).toFloat()

    /** [ms] of white noise at RMS [level]. */
    fun noise(ms: Int, level: Float) = FloatArray(ms * rate / 1000) { hiss(level) }

    /**
     * One pass of the coil over a target: [hz] with [harmonics] odd overtones, [humps] swells of
     * the level over [ms], peaking at [peak].
     */
    fun response(hz: Float, ms: Int, humps: Int, harmonics: Int, peak: Float): FloatArray {
        val n = ms * rate / 1000
        return FloatArray(n) { i ->
            val t = i.toFloat() / rate
            val env = sin(PI * i / n).let { it * it }.toFloat() * (if (humps > 1) 0.4f + 0.6f * kotlin.math.abs(sin(PI * humps * i / n)).toFloat() else 1f)
            var s = sin(2 * PI * hz * t).toFloat()
            for (k in 1..harmonics) s += sin(2 * PI * hz * (2 * k + 1) * t).toFloat() / (2 * k + 1)
            peak * env * s + hiss(0.001f)
        }
    }

    companion object {
        /** Puts [audio] at the input, with or without the USB card plugged and the permission given. */
        fun install(audio: DetectorAudio, card: Boolean, permission: Boolean = true) {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            if (permission) shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
            else shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
            val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()
            val usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build()
            shadowOf(am).setInputDevices(if (card) listOf(mic, usb) else listOf(mic))
            ShadowAudioRecord.setSource(audio)
        }
    }
}
