/*
 * Builds a Web Mercator tile pyramid from one or more georeferenced rasters and writes it to a
 * TileSink. run first calls measure, which fixes the bounds and the zoom span. It then renders
 * each base tile at maxZoom by inverse-mapping a sparse grid into every layer and sampling
 * bilinearly. Each coarser zoom is built by reading the four child tiles back from the sink and
 * averaging them. Only tiles that received pixels are written, only their parents are visited on
 * the next level, and progress and cancellation are polled once per tile.
 */
package ru.melvelix.app.mapimport

import java.io.IOException
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import ru.melvelix.app.mapimport.geo.WebMercator

/**
 * Layers are painted in list order, so where two overlap, a later layer's non-transparent pixels
 * replace an earlier one's.
 */
class Tiler(
    private val layers: List<GeoRaster>,
    private val sink: TileSink,
    private val progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    private val cancelled: () -> Boolean = { false },
) {
    // These bounds and zooms stay 0 until run has called measure.
    var minZoom = 0
        private set
    var maxZoom = 0
        private set
    var north = 0.0
        private set
    var south = 0.0
        private set
    var west = 0.0
        private set
    var east = 0.0
        private set
    // Counts every tile handed to sink.put, across all zooms.
    var tilesWritten = 0
        private set

    // Прямоугольник индексов тайлов, границы включительно.
    private class Range(val x0: Int, val y0: Int, val x1: Int, val y1: Int) {
        /**
         * An inverted axis (x1 < x0) counts as zero width instead of giving a negative product.
         */
        fun count(): Long =
            ((x1 - x0 + 1).toLong().coerceAtLeast(0) * (y1 - y0 + 1).toLong().coerceAtLeast(0))
    }

    @Throws(IOException::class, ImportCancelled::class, ImportException::class)
    fun run() {
        require(layers.isNotEmpty())
        measure()
        val base = rangeAt(maxZoom)
        // Each coarser level has about a quarter of the tiles of the level below, so base plus
        // pyramid is roughly base*4/3: 300 base tiles give 300*4/3+1 = 401.
        val total = base.count() * 4 / 3 + 1
        var done = 0
        // Пирамида строится только над тайлами, реально покрытыми растром.
        var current = HashSet<Long>()
        for (ty in base.y0..base.y1) for (tx in base.x0..base.x1) {
            // Cancellation is checked before each tile, and tiles already put stay in the sink.
            if (cancelled()) throw ImportCancelled()
            val rgba = render(maxZoom, tx, ty)
            if (rgba != null) {
                sink.put(maxZoom, tx, ty, rgba)
                // Empty tiles are neither stored nor recorded, so they never seed a parent.
                current.add(key(tx, ty))
                tilesWritten++
            }
            done++
            progress(done, total.toInt())
        }
        // A level is built only after the whole level below is in the sink, because downsample
        // reads the children back with sink.get.
        for (z in maxZoom - 1 downTo minZoom) {
            val parents = HashSet<Long>()
            // Halving both indices maps four siblings to one parent: (6,8), (7,8), (6,9) and (7,9)
            // all give (3,4), and the set drops the duplicates.
            for (k in current) parents.add(key(keyX(k) shr 1, keyY(k) shr 1))
            val upper = HashSet<Long>()
            for (k in parents) {
                if (cancelled()) throw ImportCancelled()
                val px = keyX(k)
                val py = keyY(k)
                val down = downsample(sink, z + 1, px * 2, py * 2)
                if (down != null) {
                    sink.put(z, px, py, down)
                    upper.add(k)
                    tilesWritten++
                }
                done++
                progress(minOf(done, total.toInt()), total.toInt())
            }
            // Parents that produced nothing drop out here, so the next level climbs only from
            // written tiles.
            current = upper
        }
        progress(total.toInt(), total.toInt())
    }

    // Диапазон тайлов, накрывающий прямоугольник [north..south]×[west..east] на zoom z.
    // Южная/восточная кромки сдвинуты на эпсилон внутрь, чтобы граница ровно по краю тайла
    // не захватывала соседний тайл.
    private fun rangeAt(z: Int): Range {
        // Tile indices at zoom z run from 0 to 2^z - 1, and clamping pins bounds outside the
        // Mercator square to the edge tiles.
        val maxIdx = (1 shl z) - 1
        fun clamp(v: Double): Int = v.toInt().coerceIn(0, maxIdx)
        // Mercator y grows southward, so north gives the smallest row y0 and south the largest row
        // y1.
        return Range(
            x0 = clamp(floor(WebMercator.lonToX(west, z) / TILE)),
            y0 = clamp(floor(WebMercator.latToY(north, z) / TILE)),
            x1 = clamp(floor((WebMercator.lonToX(east, z) - 1e-9) / TILE)),
            y1 = clamp(floor((WebMercator.latToY(south, z) - 1e-9) / TILE)),
        )
    }

    @Throws(ImportException::class)
    private fun measure() {
        val tmp = DoubleArray(2)
        // Each bound starts at the opposite extreme, so the first sampled point replaces it.
        var n = -90.0
        var s = 90.0
        var w = 180.0
        var e = -180.0
        var res = 0.0
        var bestRes = Double.MAX_VALUE
        for (layer in layers) {
            val width = layer.source.width.toDouble()
            val height = layer.source.height.toDouble()
            // Границы — по 33 точкам на каждой стороне листа, а не только по углам.
            for (i in 0..32) {
                val f = i / 32.0
                for ((px, py) in listOf(
                    f * width to 0.0,
                    f * width to height,
                    0.0 to f * height,
                    width to f * height,
                )) {
                    // toWgs yields latitude in tmp[0] and longitude in tmp[1].
                    layer.ref.toWgs(px, py, tmp)
                    n = maxOf(n, tmp[0])
                    s = minOf(s, tmp[0])
                    w = minOf(w, tmp[1])
                    e = maxOf(e, tmp[1])
                }
            }
            // Разрешение (метров на пиксель) в центре слоя; берётся самое мелкое среди слоёв.
            val cx = width / 2
            val cy = height / 2
            val a = DoubleArray(2)
            val b = DoubleArray(2)
            val c = DoubleArray(2)
            layer.ref.toWgs(cx, cy, a)
            layer.ref.toWgs(cx + 1, cy, b)
            layer.ref.toWgs(cx, cy + 1, c)
            // The ground lengths of one-pixel steps along x and along y are averaged into metres
            // per pixel.
            val mpp = (WebMercator.distance(a[0], a[1], b[0], b[1]) +
                WebMercator.distance(a[0], a[1], c[0], c[1])) / 2
            if (mpp > 0 && mpp < bestRes) {
                bestRes = mpp
                // res keeps the centre latitude of the finest layer, which nativeZoom needs for
                // its cosine.
                res = a[0]
            }
        }
        // Fails on an empty or inverted footprint, or when no layer gave a positive resolution.
        if (n <= s || e <= w || bestRes == Double.MAX_VALUE) {
            throw ImportException("не удалось вычислить границы листа")
        }
        // Latitudes are clamped to the Mercator limit, while longitudes are kept as measured.
        north = n.coerceAtMost(WebMercator.MAX_LAT)
        south = s.coerceAtLeast(-WebMercator.MAX_LAT)
        west = w
        east = e

        var z = nativeZoom(bestRes, res)
        // Drops one level at a time until the base range holds at most MAX_TILES tiles, but never
        // below MIN_ZOOM.
        while (z > MIN_ZOOM && rangeAt(z).count() > MAX_TILES) z--
        maxZoom = z
        // Пирамида идёт вниз от maxZoom не более чем на 7 уровней и останавливается,
        // как только уровень умещается в один тайл.
        var mz = maxZoom
        while (mz > MIN_ZOOM && maxZoom - mz < 7 && rangeAt(mz).count() > 1) mz--
        minZoom = mz
    }

    @Throws(IOException::class, ImportException::class)
    private fun render(z: Int, tx: Int, ty: Int): IntArray? {
        // out starts all zero, i.e. transparent, so pixels that no layer covers stay transparent.
        val out = IntArray(TILE * TILE)
        var any = false
        val g = DoubleArray(2)
        // Выборочная сетка тайла: дорогой обратный референс считается только в вершинах,
        // между ними — билинейно.
        val gridCount = GRID_N * GRID_N
        // Source x and y are interleaved per vertex, row-major, for 17×17 vertices 16 output
        // pixels apart, with both tile edges included.
        val gu = DoubleArray(gridCount * 2)

        for (layer in layers) {
            val lw = layer.source.width
            val lh = layer.source.height
            var minX = Double.MAX_VALUE
            var minY = Double.MAX_VALUE
            var maxX = -Double.MAX_VALUE
            var maxY = -Double.MAX_VALUE
            for (gy in 0 until GRID_N) for (gx in 0 until GRID_N) {
                val lat = WebMercator.yToLat(ty * TILE.toDouble() + gy * GRID_STEP, z)
                val lon = WebMercator.xToLon(tx * TILE.toDouble() + gx * GRID_STEP, z)
                layer.ref.fromWgs(lat, lon, g)
                gu[(gy * GRID_N + gx) * 2] = g[0]
                gu[(gy * GRID_N + gx) * 2 + 1] = g[1]
                // Non-finite projections still go into gu but stay out of the bounding box, and
                // pixels interpolated from them are skipped below.
                if (g[0].isFinite() && g[1].isFinite()) {
                    minX = minOf(minX, g[0]); minY = minOf(minY, g[1])
                    maxX = maxOf(maxX, g[0]); maxY = maxOf(maxY, g[1])
                }
            }
            // Bounding-box тайла в пикселях источника, +1px запаса на билинейное чтение.
            if (minX == Double.MAX_VALUE || maxX < 0 || maxY < 0 || minX > lw || minY > lh) continue
            // Subtracting 1 after clamping lets x0 reach -1, and the coerce below pulls it back to
            // 0, so the margin only applies away from the image edge.
            val x0 = floor(minX).toInt().coerceIn(0, lw - 1) - 1
            val y0 = floor(minY).toInt().coerceIn(0, lh - 1) - 1
            val x1 = ceil(maxX).toInt().coerceIn(0, lw - 1) + 1
            val y1 = ceil(maxY).toInt().coerceIn(0, lh - 1) + 1
            val x0c = x0.coerceAtLeast(0)
            val y0c = y0.coerceAtLeast(0)
            val x1c = x1.coerceAtMost(lw - 1)
            val y1c = y1.coerceAtMost(lh - 1)
            val rw = x1c - x0c + 1
            val rh = y1c - y0c + 1
            if (rw <= 0 || rh <= 0) continue
            // More than 2048×2048 source pixels for one tile aborts the whole import instead of
            // reading the region.
            if (rw.toLong() * rh > MAX_REGION) {
                throw ImportException("лист слишком велик для телефона — разрежьте его на части")
            }
            val region = IntArray(rw * rh)
            layer.source.read(x0c, y0c, rw, rh, region)
            for (py in 0 until TILE) {
                // Pixel centres map into grid cells: py = 255 gives fy ≈ 15.97, gy = 15 and ty2 ≈
                // 0.97, and the GRID_N - 2 cap keeps gy + 1 inside the grid.
                val fy = (py + 0.5) / GRID_STEP
                val gy = fy.toInt().coerceAtMost(GRID_N - 2)
                val ty2 = fy - gy
                for (px in 0 until TILE) {
                    val fx = (px + 0.5) / GRID_STEP
                    val gx = fx.toInt().coerceAtMost(GRID_N - 2)
                    val tx2 = fx - gx
                    // These are the gu indices of the cell's four vertices: the right neighbour is
                    // 2 doubles on, and the row below is GRID_N*2 doubles further.
                    val i00 = (gy * GRID_N + gx) * 2
                    val i10 = i00 + 2
                    val i01 = i00 + GRID_N * 2
                    val i11 = i01 + 2
                    val sx = lerp2(gu[i00], gu[i10], gu[i01], gu[i11], tx2, ty2)
                    val sy = lerp2(gu[i00 + 1], gu[i10 + 1], gu[i01 + 1], gu[i11 + 1], tx2, ty2)
                    if (!sx.isFinite() || !sy.isFinite() ||
                        sx < 0 || sy < 0 || sx >= lw || sy >= lh
                    ) continue
                    // Сдвиг на полпикселя к центрам пикселей источника.
                    val argb = sample(region, rw, rh, sx - 0.5 - x0c, sy - 0.5 - y0c)
                    // Only pixels with non-zero alpha are written, so transparent areas of a later
                    // layer leave earlier layers visible.
                    if (argb ushr 24 != 0) {
                        out[py * TILE + px] = argb
                        any = true
                    }
                }
            }
        }
        // null means no layer gave a visible pixel, and run then skips the tile.
        return if (any) out else null
    }

    companion object {
        const val TILE = 256
        private const val MIN_ZOOM = 2

        // Предел числа тайлов на максимальном zoom.
        private const val MAX_TILES = 60_000L

        // Предел площади участка источника, читаемого для одного тайла (2048×2048 пикселей).
        private const val MAX_REGION = 2048L * 2048

        private const val GRID_STEP = 16
        /**
         * 17 vertices per axis: 256/16 steps plus the closing edge.
         */
        private const val GRID_N = TILE / GRID_STEP + 1

        // Ближайший zoom, на котором тайл не грубее источника (с допуском 0.3 уровня), в пределах 2..19.
        fun nativeZoom(metersPerPixel: Double, lat: Double): Int {
            val earth = 40_075_016.68557849
            val tileMpp = earth * cos(Math.toRadians(lat)) / TILE / metersPerPixel
            // At latitude 0 and 1 m/px: 40075016.69/256 ≈ 156543, log2 ≈ 17.26, minus 0.3 ≈ 16.96,
            // ceil gives 17; at 2 m/px the result is 16.
            return ceil(ln(tileMpp) / ln(2.0) - 0.3).toInt().coerceIn(MIN_ZOOM, 19)
        }

        // Билинейное чтение с координатой пиксель-центра (x=5.0 → целиком в колонку 5).
        internal fun sample(buf: IntArray, w: Int, h: Int, xf: Double, yf: Double): Int {
            // Clamping keeps reads inside the buffer, so positions past the edge repeat the border
            // pixel.
            val x = xf.coerceIn(0.0, (w - 1).toDouble())
            val y = yf.coerceIn(0.0, (h - 1).toDouble())
            val x0 = x.toInt()
            val y0 = y.toInt()
            val x1 = minOf(x0 + 1, w - 1)
            val y1 = minOf(y0 + 1, h - 1)
            val fx = x - x0
            val fy = y - y0
            val c00 = buf[y0 * w + x0]
            val c10 = buf[y0 * w + x1]
            val c01 = buf[y1 * w + x0]
            val c11 = buf[y1 * w + x1]
            // Каждый канал (A, R, G, B) интерполируется отдельно.
            var out = 0
            for (shift in intArrayOf(24, 16, 8, 0)) {
                val v00 = (c00 ushr shift) and 0xFF
                val top = v00 + (((c10 ushr shift) and 0xFF) - v00) * fx
                val v01 = (c01 ushr shift) and 0xFF
                val bot = v01 + (((c11 ushr shift) and 0xFF) - v01) * fx
                // Adding 0.5 rounds to nearest: halfway between 0 and 255 is 127.5, which becomes
                // 128.
                out = out or (((top + (bot - top) * fy) + 0.5).toInt().coerceIn(0, 255) shl shift)
            }
            return out
        }

        // Усреднение 2×2 с весом по альфе: прозрачные соседи не темнят границу.
        internal fun average(a: Int, b: Int, c: Int, d: Int): Int {
            var r = 0; var g = 0; var bl = 0; var al = 0
            for (p in intArrayOf(a, b, c, d)) {
                val pa = p ushr 24
                al += pa
                r += ((p shr 16) and 0xFF) * pa
                g += ((p shr 8) and 0xFF) * pa
                bl += (p and 0xFF) * pa
            }
            if (al == 0) return 0
            // Colour is divided by the summed alpha and alpha is the plain mean: one opaque red
            // 0xFFFF0000 with three transparent pixels gives 0x3FFF0000. The sums peak at
            // 4*255*255 = 260100, well within Int.
            return ((al / 4) shl 24) or ((r / al) shl 16) or ((g / al) shl 8) or (bl / al)
        }

        // 2×2 тайлов уровня z+1, собранные в 256×256 уровня z. null — если все четыре пусты.
        fun downsample(sink: TileSink, zChild: Int, cx: Int, cy: Int): IntArray? {
            val kids = arrayOf(
                sink.get(zChild, cx, cy), sink.get(zChild, cx + 1, cy),
                sink.get(zChild, cx, cy + 1), sink.get(zChild, cx + 1, cy + 1),
            )
            if (kids.all { it == null }) return null
            val out = IntArray(TILE * TILE)
            val half = TILE / 2
            // Children go to the top-left, top-right, bottom-left and bottom-right quadrants for i
            // = 0..3, via ox = (i % 2)*128 and oy = (i / 2)*128, and a missing child leaves its
            // quadrant transparent.
            for ((i, kid) in kids.withIndex()) {
                if (kid == null) continue
                val ox = (i % 2) * half
                val oy = (i / 2) * half
                for (y in 0 until half) for (x in 0 until half) {
                    // i0 is the top-left of the child's 2×2 block for output (x, y): x = 1, y = 1
                    // reads child row 2, column 2.
                    val i0 = (y * 2) * TILE + x * 2
                    out[(oy + y) * TILE + ox + x] =
                        average(kid[i0], kid[i0 + 1], kid[i0 + TILE], kid[i0 + TILE + 1])
                }
            }
            return out
        }

        /**
         * x goes in the high 32 bits and y is masked into the low 32, so a negative y cannot spill
         * into x, and keyY recovers y by truncation.
         */
        private fun key(x: Int, y: Int): Long = (x.toLong() shl 32) or (y.toLong() and 0xffffffffL)
        private fun keyX(k: Long): Int = (k shr 32).toInt()
        private fun keyY(k: Long): Int = k.toInt()

        /**
         * Interpolates along x on the top and bottom rows, then along y between the two results.
         */
        private fun lerp2(c00: Double, c10: Double, c01: Double, c11: Double, tx: Double, ty: Double): Double {
            val top = c00 + (c10 - c00) * tx
            val bot = c01 + (c11 - c01) * tx
            return top + (bot - top) * ty
        }
    }
}
