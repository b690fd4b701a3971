package ru.melvelix.app.sentinel

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * A tiled GeoTIFF (COG) reader over ranged reads.
 *
 * On open it reads the header and the IFD chain, growing the header buffer
 * on demand; from then on it fetches individual tiles. Only the tiles a
 * window overlaps are read, with neighbours folded into one read when their
 * byte ranges are close enough.
 *
 * Tiles may be uncompressed (code 1) or deflate (codes 8 and 32946), with or
 * without the horizontal predictor, at 8 or 16 bits per sample, in either
 * byte order.
 */
class CogReader private constructor(
    private val url: String,
    private val source: ByteSource,
    private val order: ByteOrder,
    /** Overview levels, widest first; level 0 is the full-resolution grid. */
    val levels: List<Level>,
    /** EPSG code of the raster's CRS, 0 if not stated in the file. */
    val epsg: Int,
    /** World coordinates (in the raster's CRS) of the grid's top-left corner. */
    val originX: Double,
    val originY: Double,
    /** Size of one full-resolution pixel in world units. */
    val pixelX: Double,
    val pixelY: Double,
) {

    class Level(
        val width: Int, val height: Int,
        val tileW: Int, val tileH: Int,
        val bits: Int,
        val samples: Int,
        val compression: Int,
        val predictor: Int,
        val tileOffsets: LongArray,
        val tileCounts: LongArray,
    ) {
        val tilesAcross = (width + tileW - 1) / tileW
        val tilesDown = (height + tileH - 1) / tileH
    }

    /** World units per pixel at a given overview level. */
    fun pixelSize(level: Int): Double = pixelX * levels[0].width / levels[level].width

    /** World units per pixel row at a given overview level. */
    fun pixelSizeY(level: Int): Double = pixelY * levels[0].height / levels[level].height

    /** Cheapest level whose resolution still satisfies the request. */
    fun levelFor(metersPerPixel: Double): Int {
        var chosen = 0
        for (i in levels.indices) {
            // Levels run widest first, so the last match is the coarsest level still fine enough.
            // For pixel sizes 10, 20, 40 and a request of 30, index 1 wins. When none qualifies,
            // level 0 is kept. The 0.1% slack absorbs rounding in pixelSize.
            if (pixelSize(i) <= metersPerPixel * 1.001) chosen = i
        }
        return chosen
    }

    /**
     * Pixel window of one level that covers a world bounding box
     * (west/south/east/north in the raster's CRS), as x, y, width, height.
     * The window is not clamped to the grid.
     */
    fun window(level: Int, minX: Double, minY: Double, maxX: Double, maxY: Double): IntArray {
        val px = pixelSize(level)
        val py = pixelSizeY(level)
        val x0 = floor((minX - originX) / px).toInt()
        // Rows count down from the top edge, so maxY gives the first row and minY the last.
        val y0 = floor((originY - maxY) / py).toInt()
        val x1 = ceil((maxX - originX) / px).toInt()
        val y1 = ceil((originY - minY) / py).toInt()
        return intArrayOf(x0, y0, x1 - x0, y1 - y0)
    }

    /**
     * Fetch the values for one window, one entry per sample with pixels
     * in row-major order; entries for tiles without data are 0.
     */
    fun readWindow(level: Int, x0: Int, y0: Int, w: Int, h: Int): IntArray {
        val lv = levels[level]
        val out = IntArray(w * h * lv.samples)

        // Floor division keeps negative window edges on the correct tile (-1 maps to tile -1, not
        // 0) before clamping to the grid.
        val tx0 = floorDiv(x0, lv.tileW).coerceAtLeast(0)
        val tx1 = floorDiv(x0 + w - 1, lv.tileW).coerceAtMost(lv.tilesAcross - 1)
        val ty0 = floorDiv(y0, lv.tileH).coerceAtLeast(0)
        val ty1 = floorDiv(y0 + h - 1, lv.tileH).coerceAtMost(lv.tilesDown - 1)
        // A window wholly outside the grid returns all zeros.
        if (tx0 > tx1 || ty0 > ty1) return out

        // Resolve every tile that is already decoded in memory or cached
        // encoded, and collect the rest for reading from the source.
        val tiles = ArrayList<Int>()
        for (ty in ty0..ty1) for (tx in tx0..tx1) {
            val id = ty * lv.tilesAcross + tx
            // Tiles with no bytes stay 0 in the output.
            if (lv.tileCounts[id] <= 0) continue
            val key = tileKey(level, id)

            // Decoded tiles first.
            val warm = Decoded.get(key)
            if (warm != null) {
                place(lv, id, warm, out, x0, y0, w, h)
                continue
            }

            // Then the encoded blob from the tile cache.
            val blob = TileCache.shared?.get(key)
            if (blob != null) {
                // A cached blob holds just this tile's bytes, so decoding starts at 0.
                val px = decodeTile(lv, blob, 0, blob.size)
                Decoded.put(key, px)
                place(lv, id, px, out, x0, y0, w, h)
                continue
            }
            tiles += id
        }

        // Read order is offset order, not id order.
        for (group in coalesce(lv, tiles)) {
            val start = lv.tileOffsets[group.first()]
            // The end is the furthest tile end in the group, which need not be the last tile's.
            val end = group.maxOf { lv.tileOffsets[it] + lv.tileCounts[it] }
            if (end - start > Int.MAX_VALUE) throw IOException("диапазон чтения слишком велик: $url")
            val buf = source.read(start, (end - start).toInt())
            for (id in group) {
                val off = (lv.tileOffsets[id] - start).toInt()
                val len = lv.tileCounts[id].toInt()
                // The source can return fewer bytes than asked for at the end of the file.
                if (off.toLong() + len > buf.size) {
                    throw IOException("файл оборван на тайле $id: $url")
                }
                val key = tileKey(level, id)
                // Only this tile's bytes are cached, not the neighbouring bytes that shared the
                // read.
                TileCache.shared?.put(key, buf.copyOfRange(off, off + len))
                val px = remember(key, decodeTile(lv, buf, off, len))
                place(lv, id, px, out, x0, y0, w, h)
            }
        }
        return out
    }

    private fun tileKey(level: Int, id: Int): String = "t|$url|$level|$id"

    private fun remember(key: String, px: ShortArray): ShortArray {
        Decoded.put(key, px)
        return px
    }

    private fun place(lv: Level, id: Int, px: ShortArray, out: IntArray, x0: Int, y0: Int, w: Int, h: Int) {
        copyTile(lv, px, (id % lv.tilesAcross) * lv.tileW, (id / lv.tilesAcross) * lv.tileH, out, x0, y0, w, h)
    }

    // ---- header parsing ----

    /**
     * Everything about the file above the pixel data. The buffer starts with
     * what the caller supplies and is extended from the source only when the
     * parse reaches past its end.
     */
    private class Header(
        private val url: String,
        private val source: ByteSource,
        private var buf: ByteArray,
    ) {
        /** The bytes fetched so far. */
        fun bytes(): ByteArray = buf

        /** True once [need] asked the source for more bytes than we came with. */
        var grown = false
            private set

        private lateinit var order: ByteOrder

        private fun need(end: Long) {
            if (end <= buf.size) return
            // The buffer grows by at least its own size, to limit round trips. A 16 KiB buffer
            // that must reach 20 KiB reads 16 KiB more and becomes 32 KiB.
            val more = source.read(buf.size.toLong(), max((end - buf.size).toInt(), buf.size))
            buf = buf + more
            grown = true
            if (end > buf.size) throw IOException("заголовок TIFF оборван: $url")
        }

        private fun bb(off: Long, len: Int): ByteBuffer {
            // The buffer is indexed by Int, so off + len must not pass Int.MAX_VALUE.
            if (off < 0 || len < 0 || off > Int.MAX_VALUE - len) throw IOException("заголовок TIFF оборван: $url")
            need(off + len)
            return ByteBuffer.wrap(buf, off.toInt(), len).order(order)
        }

        fun parse(): CogReader {
            // 16 bytes cover the longest fixed header, BigTIFF's, which has its first IFD offset
            // at byte 8.
            if (buf.size < 16) throw IOException("не TIFF: $url")
            order = when {
                buf[0] == 0x49.toByte() && buf[1] == 0x49.toByte() -> ByteOrder.LITTLE_ENDIAN
                buf[0] == 0x4d.toByte() && buf[1] == 0x4d.toByte() -> ByteOrder.BIG_ENDIAN
                else -> throw IOException("не TIFF: $url")
            }
            val magic = bb(2, 2).short.toInt()
            val big = when (magic) {
                42 -> false
                43 -> true
                else -> throw IOException("не TIFF: $url")
            }
            var ifd: Long = if (big) bb(8, 8).long else bb(4, 4).int.toLong() and 0xffffffffL

            val levels = ArrayList<Level>()
            var epsg = 0
            var originX = 0.0; var originY = 0.0; var pixX = 0.0; var pixY = 0.0
            var seen = 0
            // At most 64 IFDs are visited, which also ends a chain that loops back on itself.
            while (ifd != 0L && seen++ < 64) {
                val n = if (big) bb(ifd, 8).long.toInt() else bb(ifd, 2).short.toInt() and 0xffff
                val stride = if (big) 20 else 12
                val first = ifd + if (big) 8 else 2
                val tags = HashMap<Int, Any>()
                for (i in 0 until n) {
                    val e = first + i.toLong() * stride
                    val tag = bb(e, 2).short.toInt() and 0xffff
                    if (tag !in WANTED) continue
                    val type = bb(e + 2, 2).short.toInt() and 0xffff
                    val count = if (big) bb(e + 4, 8).long else bb(e + 4, 4).int.toLong() and 0xffffffffL
                    // The bound keeps typeSize(type) * count within Int, which bb and values index
                    // with.
                    if (count < 0 || count > Int.MAX_VALUE / typeSize(type)) throw IOException("заголовок TIFF повреждён: $url")
                    // Values no wider than the offset field (4 bytes, or 8 for BigTIFF) sit inline
                    // in the entry instead of behind a pointer.
                    val inline = typeSize(type) * count <= (if (big) 8 else 4)
                    val at = if (inline) e + (if (big) 12 else 8)
                        else if (big) bb(e + 12, 8).long else bb(e + 8, 4).int.toLong() and 0xffffffffL
                    tags[tag] = values(type, count.toInt(), at)
                }
                // The next-IFD pointer is read before the skips below, so IFDs that are not used
                // still advance the chain.
                val nextPtr = first + n * stride.toLong()
                ifd = if (big) bb(nextPtr, 8).long else bb(nextPtr, 4).int.toLong() and 0xffffffffL

                if (322 !in tags) continue          // not a tiled image
                val sub = tags[254] as? LongArray
                // Bit value 4 of NewSubfileType marks a transparency mask.
                if (sub != null && sub.isNotEmpty() && (sub[0] and 4L) == 4L) continue  // mask

                val width = long(tags, 256); val height = long(tags, 257)
                val tileW = long(tags, 322); val tileH = long(tags, 323)
                val samples = long(tags, 277, 1)
                val tileOffsets = tags[324] as? LongArray ?: throw IOException("нет TileOffsets")
                val tileCounts = tags[325] as? LongArray ?: throw IOException("нет TileByteCounts")
                checkGrid(width, height, tileW, tileH, samples, tileOffsets, tileCounts)
                levels += Level(
                    width = width.toInt(), height = height.toInt(),
                    tileW = tileW.toInt(), tileH = tileH.toInt(),
                    bits = long(tags, 258, 8).toInt(), samples = samples.toInt(),
                    compression = long(tags, 259, 1).toInt(),
                    predictor = long(tags, 317, 1).toInt(),
                    tileOffsets = tileOffsets,
                    tileCounts = tileCounts,
                )
                // Georeferencing comes only from the first tiled image kept.
                if (levels.size == 1) {
                    val scale = (tags[33550] as? DoubleArray)?.takeIf { it.size >= 2 } ?: throw IOException("нет ModelPixelScale")
                    val tie = (tags[33922] as? DoubleArray)?.takeIf { it.size >= 5 } ?: throw IOException("нет ModelTiepoint")
                    pixX = scale[0]; pixY = scale[1]
                    // The tiepoint maps raster point (I, J) to world (X, Y), and Y falls as rows
                    // go down. For tie (0, 0, 0, 500000, 6000000) the origin is (500000, 6000000).
                    originX = tie[3] - tie[0] * pixX
                    originY = tie[4] + tie[1] * pixY
                    epsg = geoEpsg(tags[34735] as? LongArray)
                }
            }
            if (levels.isEmpty()) throw IOException("в файле нет тайлов: $url")
            for (level in levels) {
                if (level.bits != 8 && level.bits != 16) throw IOException("${level.bits} бит не поддержано")
            }
            // Sorting makes level 0 the full-resolution grid whatever the IFD order.
            if (levels.size > 1) levels.sortByDescending { it.width }
            return CogReader(url, source, order, levels, epsg, originX, originY, pixX, pixY)
        }

        /** First value of a tag, or [def] when absent; a negative [def] makes the tag mandatory. */
        private fun long(t: Map<Int, Any>, tag: Int, def: Long = -1L): Long {
            val v = (t[tag] as? LongArray)?.takeIf { it.isNotEmpty() }
                ?: return if (def >= 0) def else throw IOException("нет тега $tag")
            return v[0]
        }

        /** Grid and tile sizes must be positive, fit the decoder's arrays and match the tile lists. */
        private fun checkGrid(
            width: Long, height: Long, tileW: Long, tileH: Long, samples: Long,
            tileOffsets: LongArray, tileCounts: LongArray,
        ) {
            val max = Int.MAX_VALUE.toLong()
            if (width !in 1..max || height !in 1..max || tileW !in 1..max || tileH !in 1..max ||
                samples !in 1..max || width + tileW - 1 > max || height + tileH - 1 > max) {
                throw IOException("неверная сетка тайлов: $url")
            }
            val tilePixels = tileW * tileH
            // The limit is half of Int.MAX_VALUE so the 16-bit byte buffer in decodeTile, at two
            // bytes per sample, still fits an Int size.
            if (tilePixels > max / 2 || samples > max / 2 / tilePixels) throw IOException("неверная сетка тайлов: $url")
            val tiles = ((width + tileW - 1) / tileW) * ((height + tileH - 1) / tileH)
            if (tileOffsets.size < tiles || tileCounts.size < tiles) throw IOException("неполный список тайлов: $url")
            for (i in 0 until tiles.toInt()) {
                val count = tileCounts[i]
                // Each used tile's count must fit Int and its end must not overflow Long, for the
                // reads in readWindow.
                if (count > 0 && (tileOffsets[i] < 0 || count > max || tileOffsets[i] > Long.MAX_VALUE - count)) {
                    throw IOException("неверное положение тайла $i: $url")
                }
            }
        }

        private fun geoEpsg(keys: LongArray?): Int {
            if (keys == null || keys.size < 4) return 0
            // Each key is four shorts after a four-short header: id, location, count, value.
            // Location 0 means the value is stored inline.
            val n = keys[3].toInt()
            var code = 0
            for (i in 0 until n) {
                if (4 + i * 4 + 3 >= keys.size) break
                val key = keys[4 + i * 4].toInt()
                val loc = keys[4 + i * 4 + 1].toInt()
                val value = keys[4 + i * 4 + 3].toInt()
                // A projected code wins even when a geographic code appears first.
                if (loc == 0 && key == 3072) return value          // ProjectedCSType
                if (loc == 0 && key == 2048) code = value          // GeographicType
            }
            return code
        }

        /**
         * Unknown types count as one byte, so the size checks still work, and values returns an
         * empty array for them.
         */
        private fun typeSize(t: Int) = when (t) { 1, 2, 6, 7 -> 1; 3, 8 -> 2; 4, 9, 11, 13 -> 4; 5, 10, 12, 16, 17, 18 -> 8; else -> 1 }

        private fun values(type: Int, n: Int, at: Long): Any {
            val b = bb(at, typeSize(type) * n)
            return when (type) {
                3, 8 -> LongArray(n) { b.short.toLong() and 0xffff }                                 // SHORT
                4, 9, 13 -> LongArray(n) { b.int.toLong() and 0xffffffffL }                          // LONG/IFD
                // Kotlin evaluates left to right, so the numerator is read before the denominator.
                5, 10 -> DoubleArray(n) { (b.int.toLong() and 0xffffffffL).toDouble() / (b.int.toLong() and 0xffffffffL) } // RATIO
                11 -> DoubleArray(n) { b.float.toDouble() }                                          // FLOAT
                12 -> DoubleArray(n) { b.double }                                                    // DOUBLE
                16, 17, 18 -> LongArray(n) { b.long }                                                // 64-bit ints
                1, 2, 6, 7 -> LongArray(n) { b.get().toLong() and 0xff }                             // BYTE
                else -> LongArray(0)
            }
        }

        companion object {
            private val WANTED = setOf(254, 256, 257, 258, 259, 277, 317, 322, 323, 324, 325, 33550, 33922, 34735)
        }
    }

    // ---- tile decoding ----

    private fun decodeTile(lv: Level, blob: ByteArray, off: Int, len: Int): ShortArray {
        val bytesPerSample = lv.bits / 8
        // The buffer always holds a full tile, since edge tiles are stored padded to full size.
        val raw = ByteArray(lv.tileW * lv.tileH * lv.samples * bytesPerSample)
        when (lv.compression) {
            // A short blob leaves the rest of the tile zero.
            1 -> System.arraycopy(blob, off, raw, 0, min(len, raw.size))   // none
            8, 32946 -> {
                val inf = Inflater()
                try {
                    inf.setInput(blob, off, len)
                    var written = 0
                    while (written < raw.size && !inf.finished()) {
                        val n = inf.inflate(raw, written, raw.size - written)
                        written += n
                        // With no more input or a dictionary required, inflate makes no progress,
                        // so the loop stops and the unfilled tail stays zero.
                        if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                    }
                } finally { inf.end() }
            }
            else -> throw IOException("сжатие TIFF ${lv.compression} не поддержано")
        }
        val n = lv.tileW * lv.tileH * lv.samples
        val px = IntArray(n)
        if (bytesPerSample == 2) {
            // 16-bit samples follow the file's byte order.
            val b = ByteBuffer.wrap(raw).order(order)
            for (i in 0 until n) px[i] = b.getShort(i * 2).toInt() and 0xffff
        } else {
            for (i in 0 until n) px[i] = raw[i].toInt() and 0xff
        }
        // Predictor 2 stores each sample as a difference from the same sample one pixel to the
        // left, so rows are undone left to right in place, wrapping within the sample width. For
        // 8-bit samples 250 then a stored 10 gives 4. The first pixel of each row is stored as is.
        if (lv.predictor == 2) {                            // horizontal differencing
            val mask = if (bytesPerSample == 2) 0xffff else 0xff
            val row = lv.tileW * lv.samples
            for (y in 0 until lv.tileH) for (x in lv.samples until row) {
                px[y * row + x] = (px[y * row + x] + px[y * row + x - lv.samples]) and mask
            }
        }
        // Samples are kept as shorts to halve memory, so 16-bit values above 32767 come out
        // negative here. copyTile masks them back to 0..65535.
        return ShortArray(n) { px[it].toShort() }
    }

    private fun copyTile(lv: Level, px: ShortArray, tx: Int, ty: Int, out: IntArray, x0: Int, y0: Int, w: Int, h: Int) {
        val s = lv.samples
        // The copy is clipped to the tile, the window and the grid, which drops edge-tile padding.
        val sx0 = maxOf(tx, x0); val sx1 = minOf(tx + lv.tileW, x0 + w, lv.width)
        val sy0 = maxOf(ty, y0); val sy1 = minOf(ty + lv.tileH, y0 + h, lv.height)
        for (y in sy0 until sy1) for (x in sx0 until sx1) for (k in 0 until s) {
            out[((y - y0) * w + (x - x0)) * s + k] = px[((y - ty) * lv.tileW + (x - tx)) * s + k].toInt() and 0xffff
        }
    }

    /**
     * Sort tile ids by file offset and group them into runs whose file ranges
     * are within [GAP] bytes of each other, so one read can serve a whole
     * neighbourhood.
     */
    private fun coalesce(lv: Level, tiles: List<Int>): List<List<Int>> {
        val groups = ArrayList<MutableList<Int>>()
        var groupEnd = -1L
        for (id in tiles.sortedBy { lv.tileOffsets[it] }) {
            val off = lv.tileOffsets[id]
            // A new group starts when the gap after the group's end exceeds GAP or the tile starts
            // before that end. With a group ending at 100000, a tile at 150000 joins, but one at
            // 200000 starts a new read.
            if (groups.isEmpty() || off - groupEnd !in 0..GAP) groups += mutableListOf(id)
            else groups.last() += id
            groupEnd = maxOf(groupEnd, off + lv.tileCounts[id])
        }
        return groups
    }

    companion object {
        private const val HEADER = 16 * 1024
        /** Neighbouring tiles closer than this ride along in the same read. */
        private const val GAP = 64 * 1024L

        private fun floorDiv(a: Int, b: Int) = Math.floor(a.toDouble() / b).toInt()

        /** Most recently used readers by URL, at most 48. */
        private val opened = object : LinkedHashMap<String, CogReader>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CogReader>) = size > 48
        }

        /**
         * Reader for [url], reusing a recently opened one. The header bytes
         * are kept in the shared tile cache so a later open need not read them.
         */
        fun open(url: String): CogReader {
            // Parsing runs outside the lock, so two concurrent opens of one URL may both parse.
            // The later put stays in the map.
            synchronized(opened) { opened[url] }?.let { return it }

            val source = Sources.open(url)
            val key = "h|$url"
            val cached = TileCache.shared?.get(key)
            // Cached header bytes may already be longer than HEADER from an earlier growth.
            val header = Header(url, source, cached ?: source.read(0, HEADER))
            val reader = header.parse()
            // Store the header when it was not cached yet or had to grow.
            if (cached == null || header.grown) TileCache.shared?.put(key, header.bytes())
            synchronized(opened) { opened[url] = reader }
            return reader
        }

        /**
         * Drop the opened reader instances and the decoded tiles; encoded
         * bytes held by TileCache stay.
         */
        fun forgetOpened() {
            synchronized(opened) { opened.clear() }
            Decoded.clear()
        }
    }
}
