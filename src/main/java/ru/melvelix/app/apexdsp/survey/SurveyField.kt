package ru.melvelix.app.apexdsp.survey

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class SurveyField(val plot: Plot, val cell: Double = 0.25) {

    /**
     * There is always at least one cell, even for a zero-size plot. For example, width 1.1 with
     * cell 0.25 gives ceil(4.4) = 5.
     */
    val nx = max(1, ceil(plot.width / cell).toInt())
    val ny = max(1, ceil(plot.length / cell).toInt())

    // Peak strength per cell; smoothed() blurs it for contours.
    private val peak = FloatArray(nx * ny)
    private val sum = FloatArray(nx * ny)     // running sum for mean()
    private val hits = IntArray(nx * ny)
    private val smooth = FloatArray(nx * ny)
    private val tmp = FloatArray(nx * ny)
    var maxPeak = 0f
        private set
    private var dirty = true

    private var generation = 0          // bumps whenever the field changes
    private var contourGen = -1         // generation the cache was built for
    private var contourKey = 0          // hash of the levels the cache was built for
    private var contourCache: List<Pair<Float, List<Contours.Seg>>> = emptyList()

    fun index(ix: Int, iy: Int) = iy * nx + ix

    fun cellOf(x: Double, y: Double): Pair<Int, Int> {
        // Points outside the plot map to the nearest edge cell.
        val ix = (x / cell).toInt().coerceIn(0, nx - 1)
        val iy = (y / cell).toInt().coerceIn(0, ny - 1)
        return ix to iy
    }

    /** Deposit one reading into the gridded field. */
    fun add(x: Double, y: Double, strength: Float) {
        // Non-positive readings are dropped and do not mark a cell as visited.
        if (strength <= 0f) return
        val (ix, iy) = cellOf(x, y)
        val i = index(ix, iy)
        if (strength > peak[i]) peak[i] = strength
        sum[i] += strength
        hits[i]++
        if (peak[i] > maxPeak) maxPeak = peak[i]
        dirty = true
        // Bumping the generation invalidates the contour cache.
        generation++
    }

    fun value(ix: Int, iy: Int): Float =
        if (maxPeak <= 0f) 0f else peak[index(ix, iy)] / maxPeak

    fun mean(ix: Int, iy: Int): Float {
        val i = index(ix, iy); return if (hits[i] == 0) 0f else sum[i] / hits[i]
    }

    fun visited(ix: Int, iy: Int): Boolean = hits[index(ix, iy)] > 0

    /**
     * Two-pass separable smoothing of the normalized peak field into [smooth], then
     * contrast-stretched to the range over visited cells. Recomputed only after a change.
     */
    fun smoothed(): FloatArray {
        if (!dirty) return smooth
        if (maxPeak <= 0f) { smooth.fill(0f); dirty = false; return smooth }
        // Seed from raw peak, normalized to the plot-wide maximum.
        for (i in peak.indices) smooth[i] = peak[i] / maxPeak
        // Separable [1,2,1]/4 blur, applied twice.
        for (pass in 0 until 2) {
            // Edge cells reuse themselves as the missing neighbour, so the blur never reads
            // outside the grid.
            for (iy in 0 until ny) for (ix in 0 until nx) {
                tmp[index(ix, iy)] =
                    (smooth[index(max(0, ix - 1), iy)] + 2f * smooth[index(ix, iy)] +
                     smooth[index(min(nx - 1, ix + 1), iy)]) * 0.25f
            }
            for (iy in 0 until ny) for (ix in 0 until nx) {
                smooth[index(ix, iy)] =
                    (tmp[index(ix, max(0, iy - 1))] + 2f * tmp[index(ix, iy)] +
                     tmp[index(ix, min(ny - 1, iy + 1))]) * 0.25f
            }
        }
        // Contrast-stretch to the range over visited cells.
        var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
        // Only visited cells set the stretch range. Blur that spills into unvisited cells below lo
        // clamps to 0.
        for (i in smooth.indices) if (hits[i] != 0) {
            if (smooth[i] < lo) lo = smooth[i]; if (smooth[i] > hi) hi = smooth[i]
        }
        val span = hi - lo
        // If no cell was visited, lo stays at MAX and hi at -MAX, so span is negative and the
        // field becomes all zero, as it does for a flat field.
        if (span < 1e-5f) smooth.fill(0f)
        else { val inv = 1f / span
            for (i in smooth.indices) smooth[i] = ((smooth[i] - lo) * inv).coerceIn(0f, 1f) }
        dirty = false
        return smooth
    }

    /** Isolines (segments in meters) at the given level, [0,1]. */
    fun isolines(level: Float): List<Pair<Point, Point>> {
        val s = smoothed()
        val out = ArrayList<Pair<Point, Point>>()
        fun v(ix: Int, iy: Int) = s[index(ix, iy)]
        // With nx or ny equal to 1 no squares exist, so no segments are produced.
        for (iy in 0 until ny - 1) for (ix in 0 until nx - 1) {
            val v00 = v(ix, iy); val v10 = v(ix + 1, iy)
            val v11 = v(ix + 1, iy + 1); val v01 = v(ix, iy + 1)
            // Corner bits: 8 (ix,iy), 4 (ix+1,iy), 2 (ix+1,iy+1), 1 (ix,iy+1); 0 and 15 have no crossing
            var c = 0
            if (v00 > level) c = c or 8
            if (v10 > level) c = c or 4
            if (v11 > level) c = c or 2
            if (v01 > level) c = c or 1
            if (c == 0 || c == 15) continue
            // This is the fraction along the edge where the level is crossed, e.g. a=0.2, b=0.6,
            // level=0.5 gives 0.75. Nearly equal corners fall back to the midpoint so the division
            // never approaches zero.
            fun near(a: Float, b: Float) = if (abs(b - a) < 1e-6f) 0.5 else ((level - a) / (b - a)).toDouble()
            val eB = point(ix + near(v00, v10), iy.toDouble())
            val eR = point((ix + 1).toDouble(), iy + near(v10, v11))
            val eT = point(ix + near(v01, v11), (iy + 1).toDouble())
            val eL = point(ix.toDouble(), iy + near(v00, v01))
            when (c) {
                1, 14 -> out.add(eL to eT)
                2, 13 -> out.add(eT to eR)
                3, 12 -> out.add(eL to eR)
                4, 11 -> out.add(eB to eR)
                6, 9 -> out.add(eB to eT)
                7, 8 -> out.add(eB to eL)
                // Saddle cases always pair their edges the same fixed way, without sampling the
                // cell centre.
                5 -> { out.add(eB to eL); out.add(eT to eR) }
                10 -> { out.add(eB to eR); out.add(eL to eT) }
            }
        }
        return out
    }

    /** Contour polylines for every level, cached by field generation and levels. */
    fun contourSet(levels: FloatArray): List<Pair<Float, List<Contours.Seg>>> {
        val s = smoothed()
        val key = levels.contentHashCode()
        // The cache is reused only when both the field generation and the hash of the levels array
        // match. smoothed() runs first, so the field is current before the check.
        if (contourGen == generation && contourKey == key) return contourCache
        val list = ArrayList<Pair<Float, List<Contours.Seg>>>(levels.size)
        for (lv in levels) list.add(lv to Contours.trace(s, nx, ny, lv))
        contourCache = list; contourGen = generation; contourKey = key
        return contourCache
    }

    /**
     * Converts cell-index coordinates to meters at cell centres, e.g. cx=2 with cell=0.25 gives
     * 0.625.
     */
    private fun point(cx: Double, cy: Double) = Point((cx + 0.5) * cell, (cy + 0.5) * cell)

    /** Normalized copy of the peak field. */
    fun snapshot(): List<Float> = List(nx * ny) { i -> if (maxPeak <= 0f) 0f else peak[i] / maxPeak }

    /** Replace the field with a snapshot; ignored unless the size matches exactly. */
    fun restore(values: List<Float>) {
        if (values.size != nx * ny) return
        maxPeak = 0f
        for (i in values.indices) {
            val value = values[i]
            // Accumulated counts are lost. Each nonzero cell becomes one hit with sum equal to its
            // value, so mean() then returns that value.
            peak[i] = value; sum[i] = value; hits[i] = if (value > 0f) 1 else 0
            if (value > maxPeak) maxPeak = value
        }
        dirty = true; generation++
    }

    /** Fraction [0,1] of cells with any reading. */
    fun coverage(): Float = (hits.count { it > 0 }).toFloat() / (nx * ny)

    /**
     * Local maxima ("hotspot centers") ranked by smoothed level. Returns
     * meter coordinates. Reuses the same smoothed field the contours are drawn from.
     */
    fun hotspots(count: Int = 5, minLevel: Float = 0.55f): List<Point> {
        val s = smoothed()
        val cand = ArrayList<Triple<Float, Int, Int>>()
        fun v(ix: Int, iy: Int) = s[index(ix, iy)]
        // Border cells are skipped because a hotspot needs all eight neighbours. Because only a
        // strictly larger neighbour disqualifies a cell, every cell on a flat plateau counts.
        for (iy in 1 until ny - 1) for (ix in 1 until nx - 1) {
            val c = v(ix, iy)
            if (c < minLevel) continue
            var isMax = true
            for (dy in -1..1) for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                if (v(ix + dx, iy + dy) > c) { isMax = false; break }
            }
            if (isMax) cand.add(Triple(c, ix, iy))
        }
        cand.sortByDescending { it.first }
        return cand.take(count).map { (_, ix, iy) -> Point((ix + 0.5) * cell, (iy + 0.5) * cell) }
    }

    /**
     * A vertical cross-section along one lane: a [cols × rows] heat grid,
     * column = position along that lane (0 → length), row = depth (0 surface → maxDepth).
     * Detections near the lane contribute a Gaussian blob at their depth that fades with
     * lateral distance, on top of a surface trace taken from the smoothed field.
     */
    fun section(
        lane: Int, detections: List<Detection>,
        cols: Int, rows: Int, maxDepthCm: Double = 60.0, corridor: Double = 0.75,
    ): FloatArray {
        val grid = FloatArray(cols * rows)
        val laneX = plot.laneX(lane)

        // Surface trace under the lane, fading out over the top rows.
        val s = smoothed()
        // At least two rows are used, e.g. rows=40 gives 8.
        val surfaceRows = max(2, (rows * 0.22).toInt())
        for (cx in 0 until cols) {
            // The position along the lane is passed as the y coordinate.
            val x = (cx + 0.5) / cols * plot.length
            val (ix, iy) = cellOf(laneX, x)
            val v = s[index(ix, iy)]
            if (v <= 0.01f) continue
            for (ry in 0 until surfaceRows) {
                val topFade = 1f - ry.toFloat() / surfaceRows
                val value = v * 0.55f * topFade * topFade
                val i = ry * cols + cx
                if (value > grid[i]) grid[i] = value
            }
        }

        for (d in detections) {
            val lat = abs(d.x - laneX)
            if (lat > corridor) continue
            val falloff = (1.0 - lat / corridor).coerceIn(0.0, 1.0).toFloat()
            // A depth of zero or less defaults to 20 cm, then it is clamped to [1, maxDepthCm].
            val depthCm = (if (d.depthCm > 0) d.depthCm.toDouble() else 20.0).coerceIn(1.0, maxDepthCm)
            val cx = (d.y / plot.length * cols).roundToInt().coerceIn(0, cols - 1)
            val ry = (depthCm / maxDepthCm * rows).roundToInt().coerceIn(0, rows - 1)
            // For example, cols=100 at 25 cm gives 100·0.03·2 = 6 columns.
            val sigX = (cols * 0.03 * (1.0 + depthCm / 25.0)).coerceAtLeast(1.5)   // deeper reads a little wider
            val sigY = (rows * 0.05).coerceAtLeast(1.5)
            // Amplitude is at least 0.35, scaled from 1.0 on the lane down to 0.45 at the corridor
            // edge.
            val amp = max(d.strength, d.confidence).coerceAtLeast(0.35f) * (0.45f + 0.55f * falloff)
            // The blob is cut off at ±2 sigma.
            for (y in max(0, (ry - 2 * sigY).toInt())..minOf(rows - 1, (ry + 2 * sigY).toInt())) {
                for (x in max(0, (cx - 2 * sigX).toInt())..minOf(cols - 1, (cx + 2 * sigX).toInt())) {
                    val dx = (x - cx) / sigX; val dy = (y - ry) / sigY
                    val g = amp * exp(-(dx * dx + dy * dy) * 0.5).toFloat()
                    val i = y * cols + x
                    // Overlaps keep the maximum instead of summing, so values never exceed the
                    // largest single contribution.
                    if (g > grid[i]) grid[i] = g
                }
            }
        }
        return grid
    }

    /** Detections that lie within [corridor] of a given lane. */
    fun sectionTargets(lane: Int, detections: List<Detection>, corridor: Double = 0.75): List<Detection> {
        val laneX = plot.laneX(lane)
        // The boundary is inclusive, matching the skip rule in section(), so both select the same
        // detections.
        return detections.filter { abs(it.x - laneX) <= corridor }
    }
}
