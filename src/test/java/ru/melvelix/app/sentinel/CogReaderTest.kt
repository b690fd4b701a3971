package ru.melvelix.app.sentinel

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.melvelix.stubs.CogWriter

/** CogReader on a tiled deflate GeoTIFF with the horizontal predictor, as the archive serves it: georeference, a full-resolution window across tiles, an overview window at the grid's edge. */
class CogReaderTest {
    @Test
    fun readsATileWindowAndAnOverview() {
        // 16-bit values above 32767 and falling along rows, so the predictor's differences wrap.
        val ox = 400_000.0; val oy = 6_200_000.0
        val tif = CogWriter.write(600, 400, 1, 16, 32637, ox, oy, 10.0) { e, n, _ ->
            60_000 - ((e - ox) / 10).toInt() * 40 + ((oy - n) / 10).toInt() * 13
        }
        var reads = 0
        Sources.factory = { ByteSource { from, len -> reads++; tif.copyOfRange(from.toInt(), minOf(tif.size, (from + len).toInt())) } }
        val cog = CogReader.open("mem://cog-rule.tif")
        assertEquals(32637, cog.epsg)
        assertEquals(listOf(600, 300, 150), cog.levels.map { it.width })
        assertEquals(ox, cog.originX, 0.0); assertEquals(oy, cog.originY, 0.0)
        assertEquals(1, cog.levelFor(25.0))
        assertArrayEquals(intArrayOf(0, 230, 60, 20), cog.window(0, ox, oy - 2500, ox + 600, oy - 2300))

        // Rows 250..252 and columns 254..258 straddle four tiles; one ranged read serves them.
        val before = reads
        val win = cog.readWindow(0, 254, 250, 5, 3)
        assertEquals(before + 1, reads)
        assertArrayEquals(IntArray(15) { i -> 60_000 - (254 + i % 5) * 40 + (250 + i / 5) * 13 }, win)

        // The 40 m overview is 150×100; its pixel (x, y) centre falls in full-resolution pixel (4x+2, 4y+2). Past
        // the grid's edge the window stays 0.
        val ov = cog.readWindow(2, 148, 98, 3, 2)
        assertArrayEquals(intArrayOf(
            60_000 - 594 * 40 + 394 * 13, 60_000 - 598 * 40 + 394 * 13, 0,
            60_000 - 594 * 40 + 398 * 13, 60_000 - 598 * 40 + 398 * 13, 0,
        ), ov)
        Sources.factory = { HttpSource(it) }
    }
}
