/*
 * Scans a map bounding box for archaeological anomalies by stitching satellite imagery (and, where
 * available, elevation tiles) into pixel arrays and reducing them to a coarse grid of CELL×CELL
 * blocks. scan chooses a zoom, fetches the mosaic, and builds five per-cell components from
 * colour, brightness, texture, gradient geometry and local relief. It then combines them with
 * normalised weights, smooths and percentile-normalises the result, and renders a heat bitmap,
 * isolines and up to five peak cells. All positions pass through Web Mercator pixel coordinates at
 * the chosen zoom, so every grid-to-geo conversion must use the same x0, y0 and z. The shared HTTP
 * client is used with blocking calls, which scan runs on the Default dispatcher.
 */
package ru.melvelix.app.archeoscan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

/**
 * ArcheoScan — спутниковое распознавание археологии нативно на Android.
 *
 * Pipeline: Esri-мозаика над видимым окном → сетка 4×4 px →
 * 5 компонент (spectral Abs|Z|, brightness Abs|Z|, texture, geometry, LRM‑DEM) →
 * percentile-нормализация → взвешенная сумма → сглаживание → heat-bitmap +
 * изолинии (marching squares) + топ-аномалии.
 *
 * Параметры по умолчанию: веса [0.25,0.20,0.10,0.20,0.25],
 * порог 0.85, cell 4, max 1100 px.
 *
 * Онлайн (тайлы Esri + AWS DEM).
 */
object ArcheoScan {

    /** Хосты снимков Esri и рельефа Terrarium (настраиваемые, как Api.base). */
    var imageryHost = "https://server.arcgisonline.com"
    var demHost = "https://s3.amazonaws.com"
    // The service's order is tile/{z}/{y}/{x}; the template is filled with (z, x, y), hence the positions.
    private const val TILE = "/ArcGIS/rest/services/World_Imagery/MapServer/tile/%1\$d/%3\$d/%2\$d"
    private const val DEM = "/elevation-tiles-prod/terrarium/%d/%d/%d.png"
    /**
     * Terrarium tiles are requested at no deeper zoom than this; deeper scans sample them with a
     * scale factor in loadDem.
     */
    private const val DEM_MAXZ = 15
    /**
     * Upper bound on mosaic width and height in pixels; it drives the zoom choice in scan.
     */
    private const val MAXPX = 1100
    /**
     * Side of a grid cell in mosaic pixels; each grid value summarises CELL×CELL pixels.
     */
    private const val CELL = 4

    /** Уровни изолиний нормированной теплокарты. */
    val LEVELS = floatArrayOf(0.55f, 0.65f, 0.75f, 0.85f, 0.93f)
    /** Цвета уровней изолиний (ARGB). */
    val LCOLORS = intArrayOf(
        0xFFFFE08A.toInt(), 0xFFFFC24D.toInt(), 0xFFFF9433.toInt(),
        0xFFFF5B3A.toInt(), 0xFFFF2E63.toInt(),
    )

    /**
     * One client is shared by every tile request; requests are executed synchronously inside
     * loadTile.
     */
    private val client = OkHttpClient()

    /**
     * Everything in the result is tied to bounds and the gw×gh grid; meanAps is the mean
     * normalised score over all cells, hiCells counts cells scoring at least 0.85, and lrmOk tells
     * whether the relief component came from real elevation data.
     */
    data class Result(
        /** Полутранспарентная теплокарта сетки gw×gh, поверх bbox слоя. */
        val heat: Bitmap,
        /** Граница сетки, к которой привязаны heat/isolines/anomalies. */
        val bounds: BoundingBox,
        /** Изолинии по уровням — списки сегментов (GeoPoint, GeoPoint). */
        val isolines: List<Iso>,
        /** Топ аномалий (lat, lon, score 0..1, компоненты). */
        val anomalies: List<Anomaly>,
        val gw: Int,
        val gh: Int,
        val meanAps: Float,
        val hiCells: Int,
        val lrmOk: Boolean,
        val zoom: Int,
    )

    /**
     * colorIndex indexes both LEVELS and LCOLORS.
     */
    data class Iso(val colorIndex: Int, val segs: List<Pair<GeoPoint, GeoPoint>>)
    /**
     * comp holds the five raw component values of the peak cell, in the order spectral,
     * brightness, texture, geometry, relief.
     */
    data class Anomaly(val lat: Double, val lon: Double, val aps: Float, val comp: FloatArray)

    /** scan(bounds, weights, progress) → [Result]. weights — веса пяти компонент. */
    suspend fun scan(
        bounds: BoundingBox,
        weights: FloatArray = floatArrayOf(0.25f, 0.20f, 0.10f, 0.20f, 0.25f),
        progress: (String) -> Unit = {},
    ): Result = withContext(Dispatchers.Default) {
        // ── выбираем зум: ограничиваем размер мозаики по стороне ≤ MAXPX ──
        var z = 19
        var x0 = 0.0; var y0 = 0.0; var w = 0.0; var h = 0.0
        // Starts at z=19 and zooms out until the box fits in MAXPX on both sides; for example a
        // 0.01° longitude span is 3728 px wide at z=19, 1864 at z=18 and 932 at z=17, so z=17 is
        // chosen if the height also fits.
        while (z > 5) {
            x0 = lngX(bounds.lonWest, z)
            y0 = latY(bounds.latNorth, z)
            w = lngX(bounds.lonEast, z) - x0
            h = latY(bounds.latSouth, z) - y0
            if (w <= MAXPX && h <= MAXPX) break
            z--
        }
        Log.i("AS", "scan bbox N=${bounds.latNorth} S=${bounds.latSouth} W=${bounds.lonWest} E=${bounds.lonEast} -> z=$z W=$w H=$h")
        // At least three cells of 4×CELL pixels per side are required, giving a grid of at least
        // 12×12 cells.
        if (w < 4 * CELL * 3 || h < 4 * CELL * 3) throw ScanException("Область слишком мала")
        if (z < 13) throw ScanException("Область слишком велика — до ~3 км")
        // Fractional pixel widths are truncated, so the mosaic may be up to one pixel narrower
        // than the box.
        val pw = w.toInt(); val ph = h.toInt()

        progress("Загрузка снимка z$z (${pw}×${ph})…")
        val sat = fetchMosaic(imageryHost + TILE, z, x0, y0, pw, ph) ?: throw ScanException("Снимок недоступен")

        progress("Спектральные компоненты…")
        val gw = pw / CELL; val gh = ph / CELL          // 12..275 при MAXPX = 1100
        val n = gw * gh
        val vH = FloatArray(n); val vBri = FloatArray(n); val vSpread = FloatArray(n)
        // Средние RGB по ячейке, яркость и её разброс внутри ячейки
        for (cy in 0 until gh) for (cx in 0 until gw) {
            var sr = 0.0; var sg = 0.0; var sb = 0.0; var sl = 0.0; var sl2 = 0.0; var cnt = 0
            for (dy in 0 until CELL) for (dx in 0 until CELL) {
                // Pixel rows are pw wide; cell (cx, cy) reads the CELL×CELL block starting at
                // (cx·CELL, cy·CELL).
                val px = sat[(cy * CELL + dy) * pw + (cx * CELL + dx)]
                val r = (px shr 16) and 0xff; val g = (px shr 8) and 0xff; val b = px and 0xff
                sr += r; sg += g; sb += b
                val l = (r + g + b) / 3.0; sl += l; sl2 += l * l
                cnt++
            }
            sr /= cnt; sg /= cnt; sb /= cnt
            // Colour index (g − r)/(g + r − b), clamped to −1..1 and zeroed when the denominator
            // is near zero; for r=100, g=140, b=60 it gives 40/180 ≈ 0.22.
            val s = sg + sr - sb
            vH[cy * gw + cx] = if (abs(s) < 1) 0f else (((sg - sr) / s)).toFloat().clamp(-1f, 1f)
            vBri[cy * gw + cx] = (sl / cnt).toFloat()
            // Standard deviation of pixel brightness inside the cell, via E[l²] − E[l]²; the max
            // guards against small negative values from rounding.
            vSpread[cy * gw + cx] = sqrt(max(0.0, sl2 / cnt - (sl / cnt) * (sl / cnt))).toFloat()
        }

        var lrm: FloatArray? = null
        var lrmOk = false
        progress("Рельеф (LRM)…")
        // Any relief failure, whether no tiles or an exception, leaves lrm null, so the fifth
        // component becomes all zeros and lrmOk stays false.
        try {
            val dem = loadDem(z, x0, y0, pw, ph)
            if (dem != null) { lrm = lrmComponent(dem, gw, gh, x0, y0, z); lrmOk = true }
        } catch (_: Exception) { lrm = null }

        val comps = arrayOf(
            absZ(vH),            // spectral
            absZ(vBri),          // brightness
            texture(vBri, vSpread, gw, gh),   // texture
            geometry(vBri, gw, gh),           // geometry
            lrm ?: FloatArray(n),             // lrm
        )
        // Weights are divided by their sum so the combination stays on a 0..1 scale; a zero sum
        // falls back to dividing by 1.
        val sumW = weights.sum().takeIf { it != 0f } ?: 1f
        val wN = FloatArray(5) { weights[it] / sumW }

        val comb = FloatArray(n)
        for (i in 0 until n) {
            comb[i] = (wN[0] * comps[0][i] + wN[1] * comps[1][i] + wN[2] * comps[2][i] +
                       wN[3] * comps[3][i] + wN[4] * comps[4][i])
        }
        // Two smoothing passes run before normalisation, so isolated single-cell spikes are damped
        // before thresholds apply.
        val smoothed = smooth(comb, gw, gh, 2)
        val sN = pNorm(smoothed)
        // The bounds cover exactly gw·CELL by gh·CELL pixels from (x0, y0), trimming any leftover
        // pixels on the east and south; the osmdroid constructor order is north, east, south,
        // west.
        val outBounds = BoundingBox(yLat(y0, z), xLng(x0 + gw * CELL, z), yLat(y0 + gh * CELL, z), xLng(x0, z))

        val heat = Bitmap.createBitmap(gw, gh, Bitmap.Config.ARGB_8888)
        val hp = IntArray(n)
        for (i in 0 until n) {
            val s = sN[i]
            // Scores below 0.5 are fully transparent; above it t runs 0..1, so s=0.75 gives t=0.5,
            // alpha 125, green 125, blue 60, with red always 255.
            if (s < 0.5f) hp[i] = 0
            else {
                val t = (s - 0.5f) / 0.5f
                val gg = (200 - 150 * t).roundToInt()
                val bb = (90 - 60 * t).roundToInt()
                hp[i] = ((40 + 170 * t).roundToInt() shl 24) or 0xff0000 or (gg shl 8) or bb
            }
        }
        heat.setPixels(hp, 0, gw, 0, 0, gw, gh)

        // ── изолинии ──
        progress("Изолинии…")
        val isos = mutableListOf<Iso>()
        for (li in LEVELS.indices) {
            // Grid coordinates from marching are shifted by half a cell so contour vertices sit on
            // cell centres.
            val segs = marching(sN, gw, gh, LEVELS[li]) { gx, gy -> GeoPoint(yLat(y0 + (gy + .5) * CELL, z), xLng(x0 + (gx + .5) * CELL, z)) }
            if (segs.isNotEmpty()) isos.add(Iso(li, segs))
        }

        // ── топ аномалий: локальные максимумы ≥ 0.85 ──
        val local = mutableListOf<IntArray>()
        // Border cells are skipped so all eight neighbours exist; a neighbour that is only equal
        // does not disqualify a cell, so flat plateaus yield several candidates.
        for (y in 1 until gh - 1) for (x in 1 until gw - 1) {
            val v = sN[y * gw + x]; if (v < 0.85f) continue
            var isMax = true
            loop@ for (dy in -1..1) for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                if (sN[(y + dy) * gw + x + dx] > v) { isMax = false; break@loop }
            }
            if (isMax) local.add(intArrayOf(x, y))
        }
        // сортировка по убыванию + NMS dist 8
        local.sortByDescending { sN[it[1] * gw + it[0]] }
        val picked = mutableListOf<IntArray>()
        for (c in local) {
            // Greedy suppression in score order: a candidate is kept only if it lies more than 8
            // cells from every cell already picked, and at most five are kept.
            if (picked.all { Math.hypot((it[0] - c[0]).toDouble(), (it[1] - c[1]).toDouble()) > 8 }) picked.add(c)
            if (picked.size >= 5) break
        }
        val anomalies = picked.map { (cx, cy) ->
            val i = cy * gw + cx
            Anomaly(yLat(y0 + (cy + .5) * CELL, z), xLng(x0 + (cx + .5) * CELL, z), sN[i], FloatArray(5) { comps[it][i] })
        }

        var sum = 0f; var hi = 0
        for (v in sN) { sum += v; if (v >= 0.85f) hi++ }
        Result(heat, outBounds, isos, anomalies, gw, gh, sum / n, hi, lrmOk, z)
    }

    /** Склейка тайлов по шаблону tpl в один ARGB_8888 mosaic. Возвращает
     *  массив ARGB int размером pw×ph, или null если не загрузился ни один тайл. */
    private fun fetchMosaic(tpl: String, z: Int, x0: Double, y0: Double, pw: Int, ph: Int): IntArray? {
        // Each tile is drawn at its offset from (x0, y0), so tiles overlapping the window edges
        // are clipped by the canvas.
        val canvas = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
        val cb = android.graphics.Canvas(canvas)
        val maxTile = 256
        // Tile index ranges are inclusive, covering every 256-px tile touched by the pw×ph window.
        val gxMin = Math.floor(x0 / maxTile).toInt(); val gxMax = Math.floor((x0 + pw) / maxTile).toInt()
        val gyMin = Math.floor(y0 / maxTile).toInt(); val gyMax = Math.floor((y0 + ph) / maxTile).toInt()
        var fetched = 0
        for (ty in gyMin..gyMax) for (tx in gxMin..gxMax) {
            val bm = loadTile(String.format(tpl, z, tx, ty))
            if (bm != null) {
                cb.drawBitmap(bm, (tx * maxTile - x0).toFloat(), (ty * maxTile - y0).toFloat(), null)
                bm.recycle(); fetched++
            }
        }
        // Some tiles can be missing and the mosaic is still returned; only a total failure yields
        // null.
        if (fetched == 0) return null
        val out = IntArray(pw * ph)
        canvas.getPixels(out, 0, pw, 0, 0, pw, ph)
        canvas.recycle()
        return out
    }

    /** DEM Terrarium в z ≤ DEM_MAXZ: пиксели RGB, размер dW×dH, смещение (ox, oy) и масштаб sc. */
    private class Dem(val px: IntArray, val dW: Int, val dH: Int, val ox: Int, val oy: Int, val sc: Double)

    private fun loadDem(z: Int, x0: Double, y0: Double, pw: Int, ph: Int): Dem? {
        /**
         * Scans deeper than DEM_MAXZ use coarser elevation tiles; at z=17 the scale sc is 4, so
         * the DEM canvas is about a quarter of the mosaic per side.
         */
        val dz = min(z, DEM_MAXZ)
        val sc = 2.0.pow(z - dz)
        val ox = floor(x0 / sc).toInt(); val oy = floor(y0 / sc).toInt()
        /**
         * Two extra pixels per side cover the rounding of x0/sc and y0/sc to integer offsets.
         */
        val dW = ceil(pw / sc).toInt() + 2; val dH = ceil(ph / sc).toInt() + 2
        val canvas = Bitmap.createBitmap(dW, dH, Bitmap.Config.ARGB_8888)
        val cb = android.graphics.Canvas(canvas)
        var fetched = 0
        for (ty in floor(oy / 256.0).toInt()..floor((oy + dH) / 256.0).toInt())
            for (tx in floor(ox / 256.0).toInt()..floor((ox + dW) / 256.0).toInt()) {
                val bm = loadTile(String.format(demHost + DEM, dz, tx, ty)) ?: continue
                cb.drawBitmap(bm, (tx * 256 - ox).toFloat(), (ty * 256 - oy).toFloat(), null)
                bm.recycle(); fetched++
            }
        if (fetched == 0) return null
        val pixels = IntArray(dW * dH)
        canvas.getPixels(pixels, 0, dW, 0, 0, dW, dH)
        canvas.recycle()
        return Dem(pixels, dW, dH, ox, oy, sc)
    }

    private fun demElevAt(d: Dem, x: Double, y: Double): Float {
        // Maps a mosaic pixel position at scan zoom to the nearest DEM canvas pixel, clamped to
        // its edges.
        val cx = (x / d.sc - d.ox).roundToInt().coerceIn(0, d.dW - 1)
        val cy = (y / d.sc - d.oy).roundToInt().coerceIn(0, d.dH - 1)
        val px = d.px[cy * d.dW + cx]
        // Terrarium decoding: elevation = R·256 + G + B/256 − 32768.
        return (((px shr 16) and 0xff) * 256 + ((px shr 8) and 0xff) + (px and 0xff) / 256.0 - 32768).toFloat()
    }

    private fun lrmComponent(d: Dem, gw: Int, gh: Int, x0: Double, y0: Double, z: Int): FloatArray {
        val n = gw * gh
        // Samples elevation at each grid cell centre.
        val ds = FloatArray(n) { i ->
            val cx = i % gw; val cy = i / gw
            demElevAt(d, x0 + (cx + .5) * CELL, y0 + (cy + .5) * CELL)
        }
        // Ground size of one grid cell in metres, from Web Mercator resolution at the grid's
        // middle latitude; at z=17 on the equator this is about 4.78 m.
        val mppx = 156543.03392 * Math.cos(yLat(y0 + gh * CELL / 2, z) * PI / 180) / 2.0.pow(z) * CELL
        // The low-pass radius targets roughly 60 m, clamped to 4..40 cells; with 4.78 m cells,
        // 60/4.78 ≈ 12.6 rounds to 13.
        val reg = (60 / max(0.1, mppx)).roundToInt().coerceIn(4, 40)
        val lf = boxBlur(ds, gw, gh, reg, 2)
        // Local relief is the absolute difference between elevation and its blurred trend, so both
        // mounds and hollows score high.
        val lrm = FloatArray(n) { kotlin.math.abs(ds[it] - lf[it]) }
        return pNorm(lrm)
    }

    // ─── helpers ───

    private fun loadTile(url: String): Bitmap? = try {
        client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            val body = r.body ?: return null
            body.byteStream().use { BitmapFactory.decodeStream(it) }
        }
    } catch (_: Exception) { null }

    // ── ABS z-score → clamp 0..1 ──
    private fun absZ(src: FloatArray): FloatArray {
        // Mean and population standard deviation over the whole grid; a zero deviation is replaced
        // to avoid division by zero.
        val n = src.size
        var m = 0.0; for (v in src) m += v; m /= n
        var sd = 0.0; for (v in src) sd += (v - m) * (v - m); sd = sqrt(sd / n)
        if (sd == 0.0) sd = 1e-6
        // A z-score of 2.5 or more maps to 1; a value 1.25 deviations from the mean maps to 0.5.
        return FloatArray(n) { ((abs((src[it] - m) / sd)) / 2.5).toFloat().clamp(0f, 1f) }
    }

    // ── Локальная std яркости по окну 3×3 + 0.5 × разброс внутри ячейки ──
    private fun texture(bri: FloatArray, inner: FloatArray, gw: Int, gh: Int): FloatArray {
        val out = FloatArray(gw * gh)
        for (y in 0 until gh) for (x in 0 until gw) {
            var s = 0.0; var s2 = 0.0; var cnt = 0
            for (dy in -1..1) for (dx in -1..1) {
                // Neighbours outside the grid are replaced by the nearest edge cell, so the window
                // always has 9 samples.
                val v = bri[clampI(y + dy, gh - 1) * gw + clampI(x + dx, gw - 1)]
                s += v; s2 += (v * v); cnt++
            }
            val mean = s / cnt; val sd = sqrt(max(0.0, s2 / cnt - mean * mean))
            // The cell's own internal brightness spread is added at half weight before
            // normalisation.
            out[y * gw + x] = sd.toFloat() + inner[y * gw + x] * 0.5f
        }
        return pNorm(out)
    }

    // ── Анизотропия структурного тензора градиента яркости (окно 3×3) ──
    private fun geometry(bri: FloatArray, gw: Int, gh: Int): FloatArray {
        val n = gw * gh
        val gx = FloatArray(n); val gy = FloatArray(n)
        for (y in 0 until gh) for (x in 0 until gw) {
            val i = y * gw + x
            // Central differences of brightness, with edges clamped by geometryAt.
            gx[i] = (geometryAt(bri, gh, gw, x + 1, y) - geometryAt(bri, gh, gw, x - 1, y)) / 2f
            gy[i] = (geometryAt(bri, gh, gw, x, y + 1) - geometryAt(bri, gh, gw, x, y - 1)) / 2f
        }
        val out = FloatArray(n)
        for (y in 0 until gh) for (x in 0 until gw) {
            var gxx = 0f; var gyy = 0f; var gxy = 0f
            for (dy in -1..1) for (dx in -1..1) {
                val j = clampI(y + dy, gh - 1) * gw + clampI(x + dx, gw - 1)
                gxx += gx[j] * gx[j]; gyy += gy[j] * gy[j]; gxy += gx[j] * gy[j]
            }
            val tr = gxx + gyy
            val i = y * gw + x
            // The square-root term over the trace is the structure tensor anisotropy (0 for
            // isotropic, 1 for a single direction), multiplied by the square root of the trace,
            // the gradient magnitude, so only strong linear edges score high.
            out[i] = if (tr < 1e-6f) 0f else (sqrt(((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy)) / tr) * sqrt(tr)
        }
        return pNorm(out)
    }

    private fun geometryAt(fs: FloatArray, h: Int, w: Int, x: Int, y: Int): Float {
        return fs[clampI(y, h - 1) * w + clampI(x, w - 1)]
    }

    // ── box blur: строки + столбцы, passes проходов ──
    private fun boxBlur(src: FloatArray, gw: Int, gh: Int, r: Int, passes: Int): FloatArray {
        // The input is copied so callers' arrays are left unchanged; a holds each pass's output
        // and tmp the row-pass result.
        var a = src.copyOf()
        val tmp = FloatArray(a.size)
        repeat(passes) {
            // row pass
            for (y in 0 until gh) {
                var s = 0f
                var yr = -r..r
                // Seeds the running sum with the clamped window around x=0; each step then adds
                // the sample entering at x+r+1 and drops the one leaving at x−r.
                for (k in yr) { s += a[y * gw + blurClamp(k, gw - 1)] }
                for (x in 0 until gw) {
                    tmp[y * gw + x] = s / (2 * r + 1)
                    s += a[y * gw + blurClamp(x + r + 1, gw - 1)] - a[y * gw + blurClamp(x - r, gw - 1)]
                }
            }
            // col pass
            for (x in 0 until gw) {
                var s = 0f
                for (k in -r..r) s += tmp[blurClamp(k, gh - 1) * gw + x]
                for (y in 0 until gh) {
                    a[y * gw + x] = s / (2 * r + 1)
                    s += tmp[blurClamp(y + r + 1, gh - 1) * gw + x] - tmp[blurClamp(y - r, gh - 1) * gw + x]
                }
            }
        }
        return a
    }

    private fun blurClamp(i: Int, max: Int) = if (i < 0) 0 else if (i > max) max else i
    private fun Float.clamp(a: Float, b: Float) = if (this < a) a else if (this > b) b else this

    // ── percentile 2..98 → 0..1 ──
    private fun pNorm(src: FloatArray): FloatArray {
        // Sorts a copy to read the 2nd and 98th percentiles; with 100 values lo is s[2] and hi is
        // s[98], and values outside map to 0 or 1.
        val s = src.copyOf().apply { sort() }
        val lo = s[(s.size * .02).toInt()]
        val hi = s[(s.size * .98).toInt()].takeIf { it != 0f } ?: 1f
        // A zero span would divide by zero, so it is replaced by a tiny value, turning any value
        // above lo into 1.
        val span = (hi - lo).takeIf { it != 0f } ?: 1e-6f
        return FloatArray(src.size) { ((src[it] - lo) / span).clamp(0f, 1f) }
    }

    // ── сепарабельное сглаживание [1 2 1]/4, passes проходов ──
    private fun smooth(src: FloatArray, gw: Int, gh: Int, passes: Int): FloatArray {
        // Each pass is a [1 2 1]/4 kernel along rows into tmp, then along columns back into a,
        // repeating edge values at borders.
        var a = src.copyOf()
        val tmp = FloatArray(a.size)
        repeat(passes) {
            for (y in 0 until gh) for (x in 0 until gw) {
                val i = y * gw + x
                tmp[i] = let {
                    // row pass: (l + 2*c + r) / 4 с clamp
                    val lx = if (x > 0) a[y * gw + x - 1] else a[i]
                    val rx = if (x + 1 < gw) a[y * gw + x + 1] else a[i]
                    (lx + 2 * a[i] + rx) / 4
                }
            }
            for (y in 0 until gh) for (x in 0 until gw) {
                val i = y * gw + x
                a[i] = let {
                    val uy = if (y > 0) tmp[(y - 1) * gw + x] else tmp[i]
                    val dy = if (y + 1 < gh) tmp[(y + 1) * gw + x] else tmp[i]
                    (uy + 2 * tmp[i] + dy) / 4
                }
            }
        }
        return a
    }

    /** Marching squares — возвращает сегменты на уровне V. ll: (gx,gy) → GeoPoint. */
    private fun marching(
        grid: FloatArray, gw: Int, gh: Int, V: Float,
        ll: (Double, Double) -> GeoPoint,
    ): List<Pair<GeoPoint, GeoPoint>> {
        val S = mutableListOf<Pair<GeoPoint, GeoPoint>>()
        val g00 = fun(x: Int, y: Int) = grid[y * gw + x]
        for (y in 0 until gh - 1) for (x in 0 until gw - 1) {
            val v00 = g00(x, y); val v10 = g00(x + 1, y)
            val v11 = g00(x + 1, y + 1); val v01 = g00(x, y + 1)
            // Corner bits: top-left 8, top-right 4, bottom-right 2, bottom-left 1; a corner counts
            // only when strictly above V.
            val cfg = (if (v00 > V) 8 else 0) or (if (v10 > V) 4 else 0) or (if (v11 > V) 2 else 0) or (if (v01 > V) 1 else 0)
            // Squares entirely above or entirely below the level produce no segment.
            if (cfg == 0 || cfg == 15) continue
            fun p(sx: Double, sy: Double) = ll(sx, sy)
            fun eT() = p(x + marchingF(V, v00, v10), y.toDouble())
            fun eR() = p((x + 1).toDouble(), y + marchingF(V, v10, v11))
            fun eB() = p(x + marchingF(V, v01, v11), (y + 1).toDouble())
            fun eL() = p(x.toDouble(), y + marchingF(V, v00, v01))
            val segs = when (cfg) {
                1 -> arrayOf(arrayOf(eL(), eB()))
                2 -> arrayOf(arrayOf(eB(), eR()))
                3 -> arrayOf(arrayOf(eL(), eR()))
                4 -> arrayOf(arrayOf(eT(), eR()))
                // Saddle cases 5 and 10 always pair edges the same way, without checking the
                // square's centre value.
                5 -> arrayOf(arrayOf(eT(), eL()), arrayOf(eB(), eR()))
                6 -> arrayOf(arrayOf(eT(), eB()))
                7 -> arrayOf(arrayOf(eT(), eL()))
                8 -> arrayOf(arrayOf(eT(), eL()))
                9 -> arrayOf(arrayOf(eT(), eB()))
                10 -> arrayOf(arrayOf(eT(), eR()), arrayOf(eL(), eB()))
                11 -> arrayOf(arrayOf(eT(), eR()))
                12 -> arrayOf(arrayOf(eL(), eR()))
                13 -> arrayOf(arrayOf(eB(), eR()))
                14 -> arrayOf(arrayOf(eL(), eB()))
                else -> emptyArray<Array<GeoPoint>>()
            }
            // Segments are emitted unjoined, one or two per square, so isolines are collections of
            // separate pieces.
            for (sg in segs) S.add(sg[0] to sg[1])
        }
        return S
    }

    private fun marchingF(V: Float, a: Float, b: Float): Double {
        // Linear interpolation of where the level crosses an edge; V=0.65 between a=0.5 and b=0.8
        // gives 0.5 of the way along.
        return ((V - a) / (b - a)).toDouble()
    }

    // ── проекции Web Mercator в пиксели тайловой сетки 256 px ──
    private fun lngX(lng: Double, z: Int) = (lng + 180) / 360 * 256 * 2.0.pow(z)
    private fun latY(lat: Double, z: Int): Double {
        val s = kotlin.math.sin(lat * PI / 180)
        return (0.5 - kotlin.math.ln((1 + s) / (1 - s)) / (4 * PI)) * 256 * 2.0.pow(z)
    }
    private fun xLng(x: Double, z: Int) = x / (256 * 2.0.pow(z)) * 360 - 180
    private fun yLat(y: Double, z: Int): Double {
        val n = PI - 2 * PI * y / (256 * 2.0.pow(z))
        // Inverse Mercator, written as atan of sinh(n).
        return 180 / PI * kotlin.math.atan(0.5 * (kotlin.math.exp(n) - kotlin.math.exp(-n)))
    }

    private fun clampI(v: Int, m: Int) = if (v < 0) 0 else if (v > m) m else v

    class ScanException(msg: String) : Exception(msg)
}
