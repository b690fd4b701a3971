package ru.melvelix.app.apexdsp

/**
 * Shared state between the audio thread (writer) and the UI thread (reader).
 * Scalars are @Volatile; the arrays have a single writer.
 *
 * [bins] is the number of spectrum bars; [rows] the number of waterfall rows.
 */
class Visual(wavePoints: Int = ApexConfig.WAVE_POINTS, val bins: Int = ApexConfig.SPECTRUM_BINS, val rows: Int = ApexConfig.WATERFALL_ROWS) {
    val wave = FloatArray(wavePoints)
    val spectrum = FloatArray(bins)
    // Waterfall: `rows` rows × `bins` cols; write head at the "newest" row.
    val waterfall = FloatArray(bins * rows)
    /**
     * Only pushRow and reset change it, and it stays within 0 until rows.
     */
    @Volatile var waterHead = 0
        private set

    /** Per-row confidence, pushed alongside each waterfall row. */
    val rowConfidence = FloatArray(rows)

    @Volatile var level: Float = 0f
    @Volatile var noise: Float = 0f        // noise floor
    @Volatile var clip: Float = 0f
    @Volatile var confidence: Float = 0f
    // Ring of recent levels: written by the audio thread once per push,
    // read back by the UI thread.
    val levelRing = FloatArray(512)
    @Volatile var levelHead = 0
        private set

    /**
     * The value is stored before the head moves past it, as in pushRow.
     */
    fun pushLevel(v: Float) { levelRing[levelHead] = v; levelHead = (levelHead + 1) % levelRing.size }
    /** Value pushed [age] windows back (0 = newest). */
    fun levelAt(age: Int): Float {
        val i = (levelHead - 1 - age)
        // Kotlin's % keeps the sign of the dividend, so the index is shifted back into range. With
        // head 0 and age 0, i is -1, and (-1 % 512 + 512) % 512 gives 511, the last slot. Ages of
        // 512 or more wrap round to newer entries.
        return levelRing[((i % levelRing.size) + levelRing.size) % levelRing.size]
    }
    // Shape classification; -1 = no shape.
    @Volatile var shapeIndex: Int = -1
    @Volatile var shapeTitle: String = ""
    @Volatile var shapeChaotic: Boolean = false
    /** Matched a specimen. */
    @Volatile var matched: Boolean = false
    /** Matched specimen's label (e.g. "Мина ПМ-85"). */
    @Volatile var label: String = ""
    // Depth estimate; 0 = unknown.
    @Volatile var depthCm: Int = 0
    // Target class + the best alternative below it.
    @Volatile var targetClass: TargetClass = TargetClass.UNKNOWN
    @Volatile var altLabel: String = ""
    @Volatile var altConfidence: Float = 0f
    @Volatile var altFerrous: Boolean = false
    @Volatile var peakHz: Float = 0f

    @Volatile var distance: Float = 0f
    @Volatile var frame: Long = 0
    fun pushRow(src: FloatArray, conf: Float) {
        System.arraycopy(src, 0, waterfall, waterHead * bins, bins)
        rowConfidence[waterHead] = conf
        // The head advances only after the row and its confidence are stored. Because it is
        // volatile, a reader that loads it first sees the finished row. src must hold at least
        // bins values or arraycopy throws.
        waterHead = (waterHead + 1) % rows
    }

    // Row index stored `age` rows back (age 0 = newest).
    fun rowOffset(age: Int): Int { val i = (waterHead - 1 - age); return ((i % rows) + rows) % rows }

    fun reset() {                                  // clear buffers and state
        wave.fill(0f); spectrum.fill(0f); waterfall.fill(0f); rowConfidence.fill(0f)
        waterHead = 0; level = 0f; noise = 0f; clip = 0f; confidence = 0f
        levelRing.fill(0f); levelHead = 0
        shapeIndex = -1; shapeTitle = ""; shapeChaotic = false; matched = false; label = ""; depthCm = 0
        targetClass = TargetClass.UNKNOWN; altLabel = ""; altConfidence = 0f; altFerrous = false
        peakHz = 0f; distance = 0f; frame = 0
    }
}
