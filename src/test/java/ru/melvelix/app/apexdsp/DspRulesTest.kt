/*
 * Tests the DSP building blocks on synthetic signals: pure tones from tone(), and DetectorAudio's
 * noise and coil passes. Mfcc is checked for peak frequency, RMS and the FFT bin of the peak.
 * FilterChain is checked for its pass band, Dtw for how distance orders and where it cuts off, and
 * ResponseCollector for how many responses it closes. ToneVoice is checked by capturing the bytes
 * it writes through ShadowAudioTrack.
 */
package ru.melvelix.app.apexdsp

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ru.melvelix.app.apexdsp.dsp.ToneVoice
import ru.melvelix.app.apexdsp.dsp.Dtw
import ru.melvelix.app.apexdsp.dsp.FilterChain
import ru.melvelix.app.apexdsp.dsp.Mfcc
import ru.melvelix.app.apexdsp.dsp.ResponseCollector

/** The rules the detector rests on: spectrum and cepstrum, band-pass, response gate, time warping, voice. */
@RunWith(RobolectricTestRunner::class)
class DspRulesTest {
    private val rate = 48000
    private val audio = DetectorAudio(rate)

    /**
     * A sine of the given frequency, starting at phase zero, at the test's sample rate.
     */
    private fun tone(hz: Float, n: Int, amp: Float = 0.5f) = FloatArray(n) { amp * sin(2 * PI * hz * it / rate).toFloat() }

    @Test
    fun mfccOfAPureTonePeaksAtItsFrequency() {
        val mfcc = Mfcc(rate, 1024, 26, 13, 60f, 6000f)
        val out = FloatArray(13)
        for (hz in listOf(250f, 1100f, 4321f)) {
            val rms = mfcc.process(tone(hz, 1024), 0, out)
            assertEquals(hz, mfcc.peakHz(), 3f)
            // A sine of amplitude 0.5 has an RMS of 0.5/√2, about 0.354.
            assertEquals(0.5f / kotlin.math.sqrt(2f), rms, 0.02f)
            val top = mfcc.power.indices.maxByOrNull { mfcc.power[it] }!!
            // The power peak sits in bin hz·1024/rate, rounded: 1100 Hz gives 23.47, so bin 23;
            // 4321 Hz gives 92.18, so bin 92.
            assertEquals(Math.round(hz * 1024 / rate), top)
        }
        // Tones in different mel bands give different cepstra.
        val low = FloatArray(13).also { mfcc.process(tone(300f, 1024), 0, it) }
        val high = FloatArray(13).also { mfcc.process(tone(2000f, 1024), 0, it) }
        // Coefficient 0 is left out, and the other twelve must differ by more than 5 in total.
        assertTrue((1 until 13).sumOf { kotlin.math.abs(low[it] - high[it]).toDouble() } > 5.0)
    }

    @Test
    fun filterChainPassesTheBandAndCutsOutside() {
        fun through(hz: Float): Float {
            // A new chain for each tone, so no filter state carries over between frequencies.
            val chain = FilterChain(rate, 90f, 7000f, 0.707f)
            val x = tone(hz, rate / 2, 1f)
            chain.processInPlace(x)
            // The first quarter second is dropped to skip the filter's start-up transient, and the
            // steady peak is returned.
            return x.drop(rate / 4).maxOf { kotlin.math.abs(it) }
        }
        assertEquals(1f, through(1000f), 0.05f)
        // 20 Hz is below the 90 Hz lower edge, and 20000 Hz is above the 7000 Hz upper edge; both
        // must fall well under the unit input.
        assertTrue(through(20f) < 0.1f)
        assertTrue(through(20000f) < 0.15f)
    }

    @Test
    fun dtwIsZeroForIdenticalInputAndGrowsWithDifference() {
        val dim = 13
        // 30 frames of 13 coefficients each, laid out frame by frame.
        val a = FloatArray(30 * dim) { sin(it * 0.37f) }
        assertEquals(0f, Dtw.distance(a, 30, a, 30, dim, 4, 1.3f), 0f)
        val near = FloatArray(a.size) { a[it] + 0.1f }
        val far = FloatArray(a.size) { a[it] + 0.4f }
        val dNear = Dtw.distance(near, 30, a, 30, dim, 4, 1.3f)
        val dFar = Dtw.distance(far, 30, a, 30, dim, 4, 1.3f)
        assertTrue("$dNear < $dFar", dNear > 0f && dNear < dFar)
        // A slower pass over the same frames (each frame twice) is warped back onto the template.
        val slow = FloatArray(60 * dim) { a[(it / dim / 2) * dim + it % dim] }
        assertTrue(Dtw.distance(slow, 60, a, 30, dim, 4, 1.3f) < dNear)
        // Past the cut-off there is no match at all.
        val other = FloatArray(a.size) { a[it] + 3f }
        // An offset of 3 in every coefficient goes past the cut-off, and Float.MAX_VALUE marks
        // that there is no match.
        assertEquals(Float.MAX_VALUE, Dtw.distance(other, 30, a, 30, dim, 4, 1.3f))
    }

    @Test
    fun responseCollectorClosesOneResponsePerBurst() {
        fun count(vararg parts: FloatArray): List<Int> {
            val c = ResponseCollector(rate)
            val all = parts.reduce { x, y -> x + y }
            val got = ArrayList<Int>()
            // Feeds 512-sample blocks and records the length each time offer reports a closed
            // response. A tail shorter than a block is never fed.
            for (i in 0 until all.size / 512) if (c.offer(all.copyOfRange(i * 512, i * 512 + 512))) got += c.length
            return got
        }
        val quiet = audio.noise(600, 0.001f)
        // 420 ms at 48 kHz is 20160 samples.
        val pass = audio.response(1100f, 420, 1, 0, 0.3f)
        val two = count(quiet, pass, quiet, audio.response(330f, 300, 3, 3, 0.3f), quiet)
        assertEquals(2, two.size)
        // Each response holds its pass and the quiet tail that closed it.
        assertTrue(two[0] in pass.size..pass.size + 300 * rate / 1000)
        // A click is too short, a held tone too long, and steady noise never opens.
        assertEquals(0, count(quiet, audio.response(1100f, 60, 1, 0, 0.3f), quiet).size)
        assertEquals(0, count(quiet, tone(1100f, 2 * rate, 0.3f), quiet).size)
        assertEquals(0, count(quiet, audio.noise(3000, 0.05f), quiet).size)
    }

    @Test
    fun voiceFollowsTheLevelAndTheTarget() {
        val written = ByteArrayOutputStream()
        // Every byte written by any AudioTrack is appended. The lock is needed because the
        // listener and heard() run on different threads.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(written) { written.write(data) } }
        fun heard(ms: Long): FloatArray {
            synchronized(written) { written.reset() }
            Thread.sleep(ms)
            val b = synchronized(written) { written.toByteArray() }
            val f = FloatArray(b.size / 4)
            // The bytes are read as native-order floats, and only the second half is kept, to skip
            // what was still changing at the start of the window.
            ByteBuffer.wrap(b).order(ByteOrder.nativeOrder()).asFloatBuffer().get(f)
            return f.copyOfRange(f.size / 2, f.size)
        }
        // Frequency from upward zero crossings: 200 crossings in 9600 samples give 200·48000/9600
        // = 1000 Hz.
        fun hz(x: FloatArray) = (1 until x.size).count { x[it - 1] < 0f && x[it] >= 0f } * rate.toFloat() / x.size
        val voice = ToneVoice(ApplicationProvider.getApplicationContext())
        voice.setVolume(1f)
        voice.setTimbre(1000f, 80, ferrous = false, confidence = 1f)
        voice.start(rate)
        try {
            // Before any level is pushed, the voice writes only near-silence.
            assertTrue(heard(300).all { kotlin.math.abs(it) < 1e-3f })
            voice.pushLevel(1f)
            val coin = heard(400)
            assertTrue(coin.maxOf { it } > 0.3f)
            assertEquals(1000f, hz(coin), 30f)
            voice.setTimbre(1000f, 80, ferrous = true, confidence = 1f)
            heard(100)
            // The ferrous timbre sounds an octave down, at 500 Hz. The heard(100) before it throws
            // away the changeover.
            assertEquals(500f, hz(heard(400)), 30f)
        } finally { voice.stop() }
    }
}
