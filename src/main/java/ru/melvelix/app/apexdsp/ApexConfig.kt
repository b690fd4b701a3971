package ru.melvelix.app.apexdsp

/** Tunable constants. */
object ApexConfig {
    // --- Capture ---
    const val SAMPLE_RATE = 48000          // preferred; fallback list below
    val RATE_CANDIDATES = intArrayOf(48000, 44100, 32000, 16000)
    const val FRAME = 1024                 // frame length, samples
    /**
     * Half of FRAME, so frames overlap by 50%; at 48000 Hz a hop is about 10.7 ms.
     */
    const val HOP = 512                    // hop size, samples

    // --- Band-pass ---
    const val HPF_HZ = 90f
    /**
     * 0.707 is 1/√2, the Butterworth value giving a maximally flat pass band.
     */
    const val HPF_Q = 0.707f
    /**
     * Below the 8000 Hz Nyquist limit of the lowest candidate rate.
     */
    const val LPF_HZ = 7000f

    // --- Gain ---
    const val GAIN_DEFAULT = 1.0f
    const val GAIN_MIN = 0.25f
    const val GAIN_MAX = 16.0f

    // --- MFCC ---
    const val MEL_BANDS = 26
    const val MFCC_COEFFS = 13
    const val MEL_MIN_HZ = 60f
    const val MEL_MAX_HZ = 6000f

    // --- Training ---
    const val TRAIN_MS = 2500
    const val TRAIN_TRIM_DB = 18f

    const val TRAIN_MIN_FRAMES = 12

    // --- Matching ---
    const val MATCH_EVERY = 4
    /**
     * The demo compares this with confidence(); 0.55 there means a distance of about 0.69 (1.3 −
     * 0.55 × 1.1075).
     */
    const val MATCH_THRESHOLD = 0.55f
    /** Distance at which confidence drops to zero. */
    const val MATCH_MAX = 1.3f
    const val MATCH_HOLD_MS = 900L

    const val SPECTRUM_BINS = 64
    const val ALT_SHOW_ABOVE = 0.3f

    const val RING_FRAMES = 256
    const val WATERFALL_ROWS = 200

    // --- Signal quality ---
    const val CLIP_LEVEL = 0.985f
    const val CLIP_RATIO_WARN = 0.002f
    const val SILENCE_WARN_MS = 4000L

    // --- Shape gate ---
    const val SHAPE_MIN_MS = 150
    const val SHAPE_MAX_MS = 900
    const val SHAPE_HOLD_MS = 2500L
    const val SHAPE_TAIL_MS = 140
    const val SHAPE_EXTREMUM_GATE = 0.08f
    const val SHAPE_BODY_GATE = 0.25f
    const val SHAPE_GATE_OVER_NOISE = 2.5f

    // --- Waveform display ---
    const val WAVE_POINTS = 256

    // --- Shape ---
    const val SHAPE_MATCH_WEIGHT = 0.25f
    /**
     * The three shape weights sum to 1.0.
     */
    const val SHAPE_W_ENVELOPE = 0.5f
    const val SHAPE_W_SPECTRAL = 0.3f
    const val SHAPE_W_CREST = 0.2f
    const val SHAPE_EXTREMA_SOFT = 2.2f
    const val SHAPE_DERIV_SOFT = 0.035f
    const val SHAPE_SPECTRAL_SOFT = 0.38f
    const val SHAPE_CREST_CLEAN = 1.8f
    const val SHAPE_CREST_HARSH = 6.0f
    const val SHAPE_CHAOS_BELOW = 45

    /** Maps a match distance to 0..1 confidence; 0 at MATCH_MAX and beyond. */
    fun confidence(distance: Float): Float =
        ((MATCH_MAX - distance) / 1.1075f).coerceIn(0f, 1f)
}
