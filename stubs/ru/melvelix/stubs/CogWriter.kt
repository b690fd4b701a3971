/*
 * Stand-in: the writer of the Cloud-Optimised GeoTIFFs that the Sentinel-2 archive serves (see SentinelStandIn).
 * A little-endian classic TIFF: the IFDs first, full resolution then each overview (half the size, down to one
 * tile), then the tiles, 256 px, deflate with the horizontal predictor, 8 or 16 bits, N samples a pixel; the first
 * IFD carries ModelPixelScale, ModelTiepoint and the GeoKey ProjectedCSType (EPSG).
 */
package ru.melvelix.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Deflater

object CogWriter {
    private const val TILE = 256

    /**
     * A [width]×[height] grid of [pixel]-metre pixels whose top-left corner lies at ([originX], [originY]) in
     * [epsg]; [value] gives sample s at the pixel centre (easting, northing), 0 being nodata.
     */
    fun write(
        width: Int, height: Int, samples: Int, bits: Int, epsg: Int, originX: Double, originY: Double, pixel: Double,
        value: (e: Double, n: Double, s: Int) -> Int,
    ): ByteArray {
        val levels = generateSequence(width to height) { (w, h) -> if (w > TILE || h > TILE) (w + 1) / 2 to (h + 1) / 2 else null }.toList()
        val tiles = levels.map { (w, h) ->
            val px = pixel * width / w
            List(((h + TILE - 1) / TILE) * ((w + TILE - 1) / TILE)) { id ->
                tile(w, h, id % ((w + TILE - 1) / TILE), id / ((w + TILE - 1) / TILE), samples, bits) { x, y, s ->
                    value(originX + (x + 0.5) * px, originY - (y + 0.5) * px, s)
                }
            }
        }
        // The IFDs' size does not depend on the offsets they hold, so one dry run gives where the tiles start.
        fun ifds(start: Long): ByteArray {
            val out = Block()
            out.bytes(byteArrayOf(0x49, 0x49, 42, 0)); out.int(8)
            var offset = start
            levels.forEachIndexed { i, (w, h) ->
                val t = tiles[i]
                val offsets = LongArray(t.size) { k -> offset.also { offset += t[k].size } }
                val entries = mutableListOf(
                    Entry(254, 4, longArrayOf(if (i == 0) 0 else 1)), Entry(256, 4, longArrayOf(w.toLong())),
                    Entry(257, 4, longArrayOf(h.toLong())), Entry(258, 3, LongArray(samples) { bits.toLong() }),
                    Entry(259, 3, longArrayOf(8)), Entry(262, 3, longArrayOf(if (samples == 3) 2 else 1)),
                    Entry(277, 3, longArrayOf(samples.toLong())), Entry(284, 3, longArrayOf(1)), Entry(317, 3, longArrayOf(2)),
                    Entry(322, 3, longArrayOf(TILE.toLong())), Entry(323, 3, longArrayOf(TILE.toLong())),
                    Entry(324, 4, offsets), Entry(325, 4, LongArray(t.size) { t[it].size.toLong() }),
                )
                if (i == 0) entries += listOf(
                    Entry(33550, 12, doubles = doubleArrayOf(pixel, pixel, 0.0)),
                    Entry(33922, 12, doubles = doubleArrayOf(0.0, 0.0, 0.0, originX, originY, 0.0)),
                    Entry(34735, 3, longArrayOf(1, 1, 0, 3, 1024, 0, 1, 1, 1025, 0, 1, 1, 3072, 0, 1, epsg.toLong())),
                )
                val at = out.size()
                val extra = at + 2 + entries.size * 12 + 4
                val data = Block()
                out.short(entries.size)
                for (e in entries) {
                    out.short(e.tag); out.short(e.type); out.int(e.count)
                    val v = e.encode()
                    if (v.size <= 4) out.bytes(v.copyOf(4)) else { out.int(extra + data.size()); data.bytes(v) }
                }
                val last = i == levels.size - 1
                out.int(if (last) 0 else extra + data.size())
                out.bytes(data.toByteArray())
            }
            return out.toByteArray()
        }
        val head = ifds(ifds(0).size.toLong())
        return ByteArrayOutputStream().apply { write(head); tiles.flatten().forEach { write(it) } }.toByteArray()
    }

    /** Tile ([tx], [ty]) of a [w]×[h] level, padded to full size with zeros, differenced along rows, deflated. */
    private fun tile(w: Int, h: Int, tx: Int, ty: Int, samples: Int, bits: Int, v: (Int, Int, Int) -> Int): ByteArray {
        val row = TILE * samples
        val px = IntArray(TILE * row)
        for (y in 0 until TILE) for (x in 0 until TILE) for (s in 0 until samples) {
            val gx = tx * TILE + x; val gy = ty * TILE + y
            if (gx < w && gy < h) px[y * row + x * samples + s] = v(gx, gy, s)
        }
        val mask = (1 shl bits) - 1
        for (y in 0 until TILE) for (i in row - 1 downTo samples) px[y * row + i] = (px[y * row + i] - px[y * row + i - samples]) and mask
        val raw = ByteBuffer.allocate(px.size * bits / 8).order(ByteOrder.LITTLE_ENDIAN)
        for (p in px) if (bits == 16) raw.putShort(p.toShort()) else raw.put(p.toByte())
        val d = Deflater().apply { setInput(raw.array()); finish() }
        val out = ByteArrayOutputStream()
        val buf = ByteArray(65536)
        while (!d.finished()) out.write(buf, 0, d.deflate(buf))
        d.end()
        return out.toByteArray()
    }

    private class Entry(val tag: Int, val type: Int, val longs: LongArray = LongArray(0), val doubles: DoubleArray = DoubleArray(0)) {
        val count get() = if (type == 12) doubles.size else longs.size
        fun encode(): ByteArray = Block().apply {
            when (type) { 3 -> longs.forEach { short(it.toInt()) }; 4 -> longs.forEach { int(it.toInt()) }; else -> doubles.forEach { long(it.toRawBits()) } }
        }.toByteArray()
    }

    private class Block : ByteArrayOutputStream() {
        fun short(v: Int) { write(v and 255); write(v shr 8 and 255) }
        fun int(v: Int) { short(v and 0xffff); short(v ushr 16) }
        fun long(v: Long) { int(v.toInt()); int((v ushr 32).toInt()) }
        fun bytes(b: ByteArray) = write(b)
    }
}
