/*
 * Scores how regular the shape of a PCM stretch is. analyze builds a smoothed RMS envelope, scores
 * its turns and jaggedness, and finds the loud body. It then scores MFCC stability and crest
 * factor over that body and blends the three sub-scores with configured weights. envelopeScore and
 * bodyRange read envSmooth, which buildEnvelope fills, so buildEnvelope must run first. All work
 * arrays are instance fields reused on every call, so one instance must not run analyze
 * concurrently. responses makes its own instance for each collection.
 */
package ru.melvelix.app.apexdsp.dsp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt
import ru.melvelix.app.apexdsp.ApexConfig

/**
 * On-device impulse classifier: envelope plausibility + spectral stability +
 * crest factor, rolled into a 0-100 shape index.
 */
class SignalClassifier(private val sampleRate: Int = ApexConfig.SAMPLE_RATE) {

    /**
     * The window lasts 1/200 s with a floor of 64 samples, so at 48000 Hz it is 240 samples.
     */
    private val envWindow = maxOf(64, sampleRate / 200)   // ~5 ms
    /**
     * Consecutive windows overlap by half, so 240 gives a hop of 120.
     */
    private val envHop = maxOf(32, envWindow / 2)
    /**
     * Caps the envelope length; samples past frame 512 are ignored.
     */
    private val maxEnvFrames = 512
    private val env = FloatArray(maxEnvFrames)
    private val envSmooth = FloatArray(maxEnvFrames)
    private val deriv = FloatArray(maxEnvFrames)

    private val specFrame = ApexConfig.FRAME
    private val specHop = ApexConfig.HOP
    private val maxSpecFrames = 96
    private val dim = ApexConfig.MFCC_COEFFS
    private val mfcc = Mfcc(sampleRate, specFrame, ApexConfig.MEL_BANDS, dim, ApexConfig.MEL_MIN_HZ, minOf(ApexConfig.MEL_MAX_HZ, sampleRate * 0.45f))
    /**
     * Flat row-major storage: frame i occupies indices i*dim until (i+1)*dim.
     */
    private val cep = FloatArray(maxSpecFrames * dim)
    private val scratch = FloatArray(dim)
    private val mean = FloatArray(dim)

    fun analyze(pcm: FloatArray, from: Int = 0, count: Int = pcm.size - from): ShapeResult {
        // A stretch shorter than four envelope windows gets index 0, is marked chaotic and carries
        // only its duration.
        if (count < envWindow * 4) {
            // For example, 24000 samples at 48000 Hz gives 500 ms.
            return ShapeResult(0, true, durationMs = count * 1000 / sampleRate)
        }
        val envN = buildEnvelope(pcm, from, count)
        val env = envelopeScore(envN)
        // the body = frames above 25% of peak amplitude + one envelope window
        val bm = bodyRange(envN, count)
        // bodyRange returns an offset relative to from, so it is shifted back to an absolute index
        // here.
        val bodyFrom = from + bm.first
        val bodyCount = bm.second
        val spec = spectralScore(pcm, bodyFrom, bodyCount)
        val crestRaw = crestFactor(pcm, bodyFrom, bodyCount)
        val crest = crestScore(crestRaw)

        val combined = ApexConfig.SHAPE_W_ENVELOPE * env + ApexConfig.SHAPE_W_SPECTRAL * spec + ApexConfig.SHAPE_W_CREST * crest
        // toInt truncates before the clamp, so 99.9 becomes 99.
        val shapeIndex = combined.toInt().coerceIn(0, 100)

        return ShapeResult(
            shapeIndex = shapeIndex,
            isChaotic = shapeIndex < ApexConfig.SHAPE_CHAOS_BELOW,
            envelope = env.toInt(),
            spectral = spec.toInt(),
            crest = crest.toInt(),
            crestRaw = crestRaw,
            durationMs = count * 1000 / sampleRate,
        )
    }

    /**
     * For example, with peak 1.0 the threshold is 0.25. If frames 3 through 10 qualify and the hop
     * is 120 with a window of 240, start is 360 and len is 7*120+240 = 1080.
     */
    private fun bodyRange(n: Int, count: Int): Pair<Int, Int> {
        if (n < 4) return 0 to count
        var peak = 0f
        for (i in 0 until n) if (envSmooth[i] > peak) peak = envSmooth[i]
        if (peak <= 1e-7f) return 0 to count
        val thr = peak * 0.25f
        var first = -1; var last = -1
        for (i in 0 until n) {
            if (envSmooth[i] >= thr) { if (first < 0) first = i; last = i }
        }
        // With no qualifying frame, or only one, the whole input is used.
        if (first < 0 || last <= first) return 0 to count
        val start = first * envHop
        // The clamp keeps the body from running past the end of the input.
        val len = (((last - first) * envHop) + envWindow).coerceAtMost(count - start)
        // A body too short for three spectral frames falls back to the whole input.
        return if (len < specFrame * 3) 0 to count else start to len
    }

    private fun buildEnvelope(pcm: FloatArray, from: Int, count: Int): Int {
        var frames = 0
        var off = 0
        // Only full windows are measured, so trailing samples shorter than a window are dropped.
        while (off + envWindow <= count && frames < maxEnvFrames) {
            var e = 0f
            for (i in 0 until envWindow) {
                val s = pcm[from + off + i]
                e += s * s
            }
            env[frames] = sqrt(e / envWindow)
            off += envHop
            frames++
        }
        // smooth 1-2-1
        for (i in 0 until frames) {
            // At the edges the end value is repeated, so frame 0 becomes (3*env[0]+env[1])/4.
            val prev = env[maxOf(0, i - 1)]
            val nxt = env[minOf(frames - 1, i + 1)]
            envSmooth[i] = (prev + 2f * env[i] + nxt) * 0.25f
        }
        return frames
    }

    /**
     * Scores envelope plausibility: counts direction turns with a deadband of
     * 8% of peak, plus the jaggedness of the normalized derivative.
     */
    private fun envelopeScore(n: Int): Float {
        // Too few frames for a meaningful shape scores 0.
        if (n < 4) return 0f
        var peak = 0f
        for (i in 0 until n) if (envSmooth[i] > peak) peak = envSmooth[i]
        if (peak <= 1e-6f) return 0f
        val eps = peak * 0.08f
        var i = 0
        var lastAnchor = envSmooth[0]
        var turns = 0
        var dir = 0
        while (i < n) {
            val v = envSmooth[i]
            val d = v - lastAnchor
            // The anchor follows the extreme in the current direction. A move of more than eps
            // against it flips the direction, and the flip counts as a turn only if a direction
            // was already set.
            if (dir >= 0 && d < -eps) {
                if (dir > 0) turns++
                dir = -1; lastAnchor = v
            } else if (dir <= 0 && d > eps) {
                if (dir < 0) turns++
                dir = 1; lastAnchor = v
            } else if ((dir > 0 && v > lastAnchor) || (dir < 0 && v < lastAnchor)) {
                lastAnchor = v
            }
            i++
        }
        // A single rise-then-fall has one turn, so section is 0 and frameScore is 100. Each
        // further turn decays the score exponentially.
        val allowance = 1
        val section = maxOf(0, turns - allowance)
        val frameScore = exp(-section / ApexConfig.SHAPE_EXTREMA_SOFT) * 100f
        // jagged residual relative to envelope level
        var mean = 0f
        for (k in 0 until n) mean += envSmooth[k]
        // The floor keeps the division below finite for a silent envelope.
        mean = maxOf(mean / n, 1e-6f)
        val numDeriv = n - 1
        var dMean = 0f
        // The steps are divided by the mean level so jaggedness does not depend on loudness.
        for (k in 0 until numDeriv) { deriv[k] = (envSmooth[k + 1] - envSmooth[k]) / mean; dMean += deriv[k] }
        dMean /= numDeriv
        var jag = 0f
        // jag ends up as the variance of the normalized steps.
        for (k in 0 until numDeriv) { val dd = deriv[k] - dMean; jag += dd * dd }
        jag /= numDeriv
        val smoothScore = 100f * exp(-jag / ApexConfig.SHAPE_DERIV_SOFT)
        return frameScore * 0.6f + smoothScore * 0.4f
    }

    /** Spectral stability across windows, from frame-to-frame and frame-to-mean
     * MFCC distances. */
    private fun spectralScore(pcm: FloatArray, from: Int, count: Int): Float {
        var frames = 0
        var off = 0
        while (off + specFrame <= count && frames < maxSpecFrames) {
            mfcc.process(pcm, from + off, scratch)
            System.arraycopy(scratch, 0, cep, frames * dim, dim)
            frames++
            off += specHop
        }
        // Fewer than three frames give no stability evidence, so a neutral 50 is returned.
        if (frames < 3) return 50f
        // normalize coefficients 1..12
        for (i in 0 until frames) {
            var nrm = 0f
            // Index 0 is left out. The rest are scaled to unit length so the distances compare
            // shape rather than level.
            for (k in 1 until dim) { val v = cep[i * dim + k]; nrm += v * v }
            nrm = sqrt(nrm)
            // Near-zero frames are left unscaled to avoid dividing by zero.
            if (nrm < 1e-6f) continue
            for (k in 1 until dim) cep[i * dim + k] /= nrm
        }
        for (k in 1 until dim) {
            var s = 0f
            for (i in 0 until frames) s += cep[i * dim + k]
            mean[k] = s / frames
        }
        // This is the mean Euclidean step between consecutive frames.
        var frameDist = 0f
        for (i in 0 until frames - 1) {
            var s = 0f
            for (k in 1 until dim) { val d = cep[(i + 1) * dim + k] - cep[i * dim + k]; s += d * d }
            frameDist += sqrt(s)
        }
        frameDist /= (frames - 1)
        // Despite the name, this accumulates the mean Euclidean distance of each frame to the mean
        // vector.
        var variance = 0f
        for (i in 0 until frames) {
            var s = 0f
            for (k in 1 until dim) { val d = cep[i * dim + k] - mean[k]; s += d * d }
            variance += sqrt(s)
        }
        variance /= frames
        val dist = frameDist + variance * 0.5f
        // Zero distance gives 100, and the score decays toward 0 as the spectrum drifts.
        return 100f * exp(-dist / ApexConfig.SHAPE_SPECTRAL_SOFT)
    }

    private fun crestFactor(pcm: FloatArray, from: Int, count: Int): Float {
        var peak = 0f
        // The squares are summed in double so long bodies lose less precision.
        var sq = 0.0
        for (i in 0 until count) {
            val s = pcm[from + i]
            val a = abs(s)
            if (a > peak) peak = a
            sq += (s * s).toDouble()
        }
        val rms = sqrt(sq / count).toFloat()
        // A near-silent body returns 0, which crestScore maps to 0.
        return if (!(rms <= 1e-7f)) peak / rms else 0f
    }

    /**
     * Between the two limits the score falls by 100/4.2 per unit of crest, so a crest 2.1 below
     * SHAPE_CREST_HARSH scores 50.
     */
    private fun crestScore(crest: Float): Float = when {
        crest <= 0f -> 0f
        crest <= ApexConfig.SHAPE_CREST_CLEAN -> 100f
        crest >= ApexConfig.SHAPE_CREST_HARSH -> 0f
        else -> (ApexConfig.SHAPE_CREST_HARSH - crest) * 100f / 4.2f
    }

    companion object {
        /**
         * Feeds the blocks into a [ResponseCollector] and emits a verdict each
         * time it reports a complete response.
         */
        fun responses(
            blocks: Flow<FloatArray>,
            sampleRate: Int = ApexConfig.SAMPLE_RATE,
        ): Flow<ShapeResult> = flow {
            // Each collection gets fresh instances, so separate collectors never share buffers.
            val clf = SignalClassifier(sampleRate)
            val collector = ResponseCollector(sampleRate)
            blocks.collect { block ->
                if (collector.offer(block, block.size))
                    // analyze runs inside collect, so the next block is not taken until this
                    // verdict has been emitted.
                    emit(clf.analyze(collector.buffer, 0, collector.length))
            }
        }
    }
}
