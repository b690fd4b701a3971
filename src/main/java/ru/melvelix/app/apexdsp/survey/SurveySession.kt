package ru.melvelix.app.apexdsp.survey

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import ru.melvelix.app.apexdsp.ApexEngine

/**
 * Live recording session — one scan of a plot, shared process-wide through [get].
 *
 * Inputs:
 *  - steps → cursor position along the current lane.
 *  - ApexEngine.Hit  → ground pin at the cursor position.
 *  - the detector's signal level → field grid sample at the cursor position.
 *
 * Dedup: a hit within 25 cm of an existing pin inside 3 s is an echo of the
 * same object, not a new one.
 */
class SurveySession(private val ctx: Context) {

    private val _phase = MutableStateFlow(Phase.SETUP)
    val phase: StateFlow<Phase> = _phase.asStateFlow()
    private val _detections = MutableStateFlow<List<Detection>>(emptyList())
    val detections: StateFlow<List<Detection>> = _detections.asStateFlow()
    private val _lanes = MutableStateFlow<List<LaneTrack>>(emptyList())
    val lanes: StateFlow<List<LaneTrack>> = _lanes.asStateFlow()

    var plot: Plot = Plot()
        private set
    var field: SurveyField = SurveyField(plot)
        private set
    private var reckoner = LaneReckoner(plot)
    val tracker = PdrTracker(ctx)

    /** Cursor position in plot coordinates. */
    @Volatile
    var position: Point = Point(0.0, 0.0)
        private set

    val lane get() = reckoner.lane
    val along get() = reckoner.along
    val steps get() = tracker.steps
    val stepLength get() = tracker.stepLength
    /** Course of the walker, radians. */
    val heading get() = tracker.course

    /** The cursor's path since [start], one point per lane start and step; a Compose state, so a map follows it. */
    var positions: List<Point> by mutableStateOf(emptyList())
        private set

    /** Why the survey can't go on, or null. */
    var error: String? = null
        private set

    /** Phone on a pole: its swing is the coil's sweep. In a pocket the swing tells nothing, so no sideways offset. */
    var onPole: Boolean = true
        set(v) { field = v; tracker.armLength = if (v) 1.0 else 0.0 }

    private var calibrationSteps = 0
    private var startedAt = 0L
    private var finishedAtMs = 0L
    private var lastHitAt = 0L
    private var lastShapeAt = 0L

    /** Sets up a new plot and clears everything recorded so far. */
    fun configure(plot: Plot) {
        this.plot = plot
        field = SurveyField(plot)
        reckoner = LaneReckoner(plot)
        _detections.value = emptyList()
        _lanes.value = emptyList()
        _phase.value = Phase.READY
        // Only the first configure sets the start time; later plots keep it.
        if (startedAt == 0L) startedAt = System.currentTimeMillis()
    }

    /** Sets up a plot of [widthM] × [lengthM] m with lanes [laneStep] m apart, re-arms the step counter and begins
     *  the stride calibration that comes before the first lane. */
    fun start(widthM: Double, lengthM: Double, laneStep: Double, onPole: Boolean) {
        _phase.value = Phase.STARTING
        this.onPole = onPole
        positions = emptyList()
        error = if (tracker.hasSensors()) null else "В телефоне нет датчика шагов: положение не посчитать"
        if (error != null) { _phase.value = Phase.SETUP; return }
        startedAt = 0L
        configure(Plot(widthM, lengthM, laneStep))
        tracker.start { len, course -> onStep(len, course) }
        beginCalibration()
    }

    /** The walker has gone the calibration distance: the stride is trued over it. */
    fun confirmMeasureStep() = endCalibration(CALIBRATION_M)

    /** Stop: a lane under way ends the survey with what was walked; anything else goes back to the setup. */
    fun cancel() {
        if (_phase.value == Phase.SCANNING) finish() else _phase.value = Phase.SETUP
    }

    /** Remembers the current step count; [endCalibration] trues the stride
     *  from the steps walked since then over a known distance. */
    fun beginCalibration() {
        calibrationSteps = tracker.steps
        _phase.value = Phase.CALIBRATING
    }

    fun endCalibration(distanceM: Double) {
        tracker.calibrate(distanceM, tracker.steps - calibrationSteps)
        // With no plot set up yet (width 0), calibration returns to SETUP.
        _phase.value = if (plot.width > 0.0) Phase.READY else Phase.SETUP
    }

    /** Places the cursor at the start of the lane and begins scanning it.
     *  Walking past the lane length auto-ends the lane. */
    fun startLane(lane: Int = reckoner.lane) {
        reckoner.beginLane(lane, tracker.course)
        position = plot.point(lane, 0.0)
        positions = positions + position
        _phase.value = Phase.SCANNING
    }

    /** Ends the current lane and arms the next one at its start. */
    fun endLane() {
        if (_phase.value != Phase.SCANNING) return
        // The finished track is taken before the reckoner moves to the next lane.
        _lanes.value = _lanes.value + reckoner.endLane()
        val next = reckoner.nextLane()
        // The next lane is armed but the phase stays READY, so steps are ignored until startLane.
        _phase.value = Phase.READY
        reckoner.beginLane(next, tracker.course)
        position = plot.point(next, 0.0)
    }

    /** Ends the survey and stops the step counter. */
    fun finish() {
        // Closing the open lane first keeps its track in lanes.
        if (_phase.value == Phase.SCANNING) endLane()
        finishedAtMs = System.currentTimeMillis()
        _phase.value = Phase.DONE
        tracker.stop()
    }

    /** Advances the cursor by one step; the lane ends once its length is reached. */
    fun onStep(length: Double, course: Double) {
        if (_phase.value != Phase.SCANNING) return
        reckoner.onStep(length, course)
        // The cursor is placed using the tracker's coil offset, not just the distance walked.
        position = reckoner.point(tracker.coilOffset)
        positions = positions + position
        // The 1e-6 tolerance ends the lane even when summed step lengths fall a hair short of the
        // length through rounding. The end of the last lane ends the survey.
        if (reckoner.along >= plot.length - 1e-6) { if (lane == plot.laneCount - 1) finish() else endLane() }
    }

    /** Adds a field sample at the cursor position. */
    fun sample(strength: Float) {
        if (_phase.value != Phase.SCANNING) return
        // Read the volatile position once so x and y come from the same point.
        val p = position
        field.add(p.x, p.y, strength)
    }

    /** Pins a classified engine hit at the cursor position. */
    fun addHit(hit: ApexEngine.Hit, strength: Float) {
        if (_phase.value != Phase.SCANNING) return
        // Hits are keyed by their engine timestamp; a repeated one adds no second pin.
        if (hit.at == lastHitAt) return            // same engine event already turned into a pin
        lastHitAt = hit.at
        val p = position
        add(Detection(p.x, p.y, reckoner.lane, hit.meta.targetName, hit.meta.targetClass, hit.confidence,
            hit.meta.shapeIndex, hit.meta.depthCm, strength, System.currentTimeMillis()))
    }

    /** Pins an unclassified shape at the cursor position, throttled and
     *  skipped shortly after a hit. */
    fun addUnknown(shapeIndex: Int, strength: Float) {
        if (_phase.value != Phase.SCANNING) return
        val now = System.currentTimeMillis()
        // At most one unknown shape per 700 ms, even if no hit was seen.
        if (now - lastShapeAt < 700) return
        // lastHitAt is the time of the most recent accepted hit, so a shape within 900 ms of it is
        // dropped.
        if (now - lastHitAt < 900) return          // a shape right after a hit belongs to that hit
        lastShapeAt = now
        val p = position
        add(Detection(p.x, p.y, reckoner.lane, "", "UNKNOWN", 0f, shapeIndex, strength = strength, at = now))
    }

    private fun add(d: Detection) {
        val dup = _detections.value.any {
            val dx = it.x - d.x; val dy = it.y - d.y
            // 0.0625 is 0.25 m squared, so this checks for a pin within 25 cm, compared without a
            // square root. A pin 0.2 m away and 2 s older counts as a duplicate. The new pin is
            // compared against every stored pin, not just the last one.
            dx * dx + dy * dy < 0.0625 && d.at - it.at < 3000
        }
        if (!dup) _detections.value = _detections.value + d
    }

    fun snapshot() = SurveyData(
        plot = plot, detections = _detections.value, lanes = _lanes.value,
        tracker.stepLength, field = field.snapshot(),
        fieldCell = field.cell,
        startedAt = startedAt,
        finishedAt = if (_phase.value == Phase.DONE) finishedAtMs else 0
    )

    fun restore(d: SurveyData) {
        plot = d.plot
        field = SurveyField(plot, d.fieldCell)
        field.restore(d.field)
        reckoner = LaneReckoner(plot)
        _detections.value = d.detections
        _lanes.value = d.lanes
        startedAt = d.startedAt
        finishedAtMs = d.finishedAt
        // Lane progress isn't restored; the reckoner starts fresh.
        _phase.value = if (d.finishedAt > 0) Phase.DONE else Phase.READY
    }

    /** Puts the cursor at a given point and opens the lane there. */
    fun placeOperator(p: Point, lane: Int) {
        position = p
        reckoner.beginLane(lane, 0.0)
    }

    suspend fun save(): File = withContext(Dispatchers.IO) {
        val title = plot.title.ifBlank { "площадка" }
        // Names have minute resolution, so two saves in the same minute overwrite one file.
        val f = File(dir(ctx), "survey-${SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date())}.json")
        f.writeText(json.encodeToString(SurveyData.serializer(), snapshot()))
        f
    }

    /** Flat CSV of detections, one point per row with everything needed to
     *  map or re-plot it. */
    suspend fun exportCsv(): File = withContext(Dispatchers.IO) {
        val f = File(dir(ctx), "survey-${SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date())}.csv")
        f.writeText(buildString {
            append("x_m;y_m;проход;цель;класс;уверенность;форма;глубина_см;сила\n")
            for (d in _detections.value) appendLine(
                "%.2f;%.2f;%d;%s;%s;%.2f;%d;%d;%.2f".format(
                    Locale.US, d.x, d.y, d.lane, d.label.ifBlank { "не опознана" },
                    d.cls.title, d.confidence, d.shapeIndex, d.depthCm, d.strength))
        })
        f
    }

    /** STARTING: [start] is setting the plot up. */
    enum class Phase { SETUP, STARTING, CALIBRATING, READY, SCANNING, DONE }

    companion object {
        /** The known distance walked for the stride calibration, metres. */
        const val CALIBRATION_M = 10.0
        /**
         * Unknown keys are ignored on load, and defaults are always written.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }
        @Volatile private var current: SurveySession? = null

        fun get(ctx: Context): SurveySession =
            current ?: synchronized(this) {
                // Only the application context is kept, so the shared instance outlives no screen.
                current ?: SurveySession(ctx.applicationContext).also { current = it }
            }

        /**
         * Stops the step counter before the instance is dropped.
         */
        fun reset() { current?.tracker?.stop(); current = null }

        fun dir(ctx: Context) = File(ctx.filesDir, "apexdsp/surveys").apply { mkdirs() }
        fun list(ctx: Context): List<File> =
            dir(ctx).listFiles { f -> f.name.endsWith(".json") }?.sortedByDescending { it.lastModified() } ?: emptyList()
        /**
         * Any read or parse failure gives null instead of throwing.
         */
        fun load(f: File): SurveyData? = runCatching {
            json.decodeFromString(SurveyData.serializer(), f.readText())
        }.getOrNull()
    }
}
